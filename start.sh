#!/usr/bin/env bash
# Starts the whole thing on this machine: PostgreSQL (Debian), ZooKeeper (Debian's zookeeper
# package), a Kafka broker (from Maven Central, KRaft mode), the toro stand-in and the server.
# Logs and generated secrets stay in .run/. Stop with Ctrl-C; `./start.sh stop` ends the rest.
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/.run"
mkdir -p "$RUN"

stop() {
  [ -f "$RUN/toro.pid" ] && kill "$(cat "$RUN/toro.pid")" 2>/dev/null || true
  [ -f "$RUN/kafka.pid" ] && kill "$(cat "$RUN/kafka.pid")" 2>/dev/null || true
  /usr/share/zookeeper/bin/zkServer.sh stop >/dev/null 2>&1 || true
  rm -f "$RUN"/*.pid
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi

wait_for_port() {
  for _ in $(seq 1 120); do (echo > "/dev/tcp/localhost/$1") 2>/dev/null && return 0; sleep 1; done
  echo "nothing answers on port $1" >&2; exit 1
}

# Packages: PostgreSQL and ZooKeeper from Debian
need=()
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
[ -x /usr/share/zookeeper/bin/zkServer.sh ] || need+=(zookeeper)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

# Build the stand-ins and the server
mvn -q -f stubs/pom.xml install -DskipTests
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile="$RUN/kafka.classpath" >/dev/null

# Secrets, made once: the just.common.jwt key pair, client secrets, MFA and database passwords
if [ ! -f "$RUN/secrets.env" ]; then
  key="$RUN/jwt-private.pem"
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$key" 2>/dev/null
  {
    echo "export JUST_COMMON_JWT_PRIVATEKEY=$(openssl pkcs8 -topk8 -nocrypt -in "$key" -outform DER | base64 -w0)"
    echo "export JUST_COMMON_JWT_PUBLICKEY=$(openssl pkey -in "$key" -pubout -outform DER | base64 -w0)"
    echo "export JUST_TORO_OAUTH2_RESOURCE_CLIENT_SECRET=$(openssl rand -hex 16)"
    echo "export JUST_TORO_OAUTH_CLIENTSECRET=$(openssl rand -hex 16)"
    echo "export JUST_AUTH_MFAENCRYPTIONPASSWORD=$(openssl rand -hex 16)"
    echo "export SPRING_DATASOURCE_PASSWORD=$(openssl rand -hex 16)"
  } > "$RUN/secrets.env"
  rm -f "$key"
fi
# shellcheck disable=SC1091
source "$RUN/secrets.env"

# PostgreSQL: database just_auth, owned by just_auth
read -r version name _ < <(pg_lsclusters -h | head -n1)
pg_ctlcluster "$version" "$name" start 2>/dev/null || true
wait_for_port 5432
su postgres -c "psql -q -v ON_ERROR_STOP=1 -v pw='$SPRING_DATASOURCE_PASSWORD'" <<'SQL'
SELECT format('CREATE ROLE just_auth LOGIN PASSWORD %L', :'pw') WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'just_auth') \gexec
SELECT format('ALTER ROLE just_auth PASSWORD %L', :'pw') \gexec
SELECT 'CREATE DATABASE just_auth OWNER just_auth' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'just_auth') \gexec
SQL

# ZooKeeper on port 2181
(echo > /dev/tcp/localhost/2181) 2>/dev/null || /usr/share/zookeeper/bin/zkServer.sh start >/dev/null 2>&1
wait_for_port 2181

# Kafka on port 9092 (controller on 9093)
if ! (echo > /dev/tcp/localhost/9092) 2>/dev/null; then
  mkdir -p "$RUN/kafka"
  cat > "$RUN/kafka/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$RUN/kafka/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPS
  cp="$(cat "$RUN/kafka.classpath")"
  if [ ! -f "$RUN/kafka/data/meta.properties" ]; then
    java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid | tail -n1)" \
      -c "$RUN/kafka/server.properties" > "$RUN/kafka-format.log" 2>&1
  fi
  nohup java -cp "$cp" kafka.Kafka "$RUN/kafka/server.properties" > "$RUN/kafka.log" 2>&1 &
  echo $! > "$RUN/kafka.pid"
fi
wait_for_port 9092

# The toro stand-in on port 8081, users from stubs/toro/users.json
if ! (echo > /dev/tcp/localhost/8081) 2>/dev/null; then
  nohup java -jar stubs/toro/target/toro-1.0.0-stub-exec.jar stubs/toro/users.json 8081 > "$RUN/toro.log" 2>&1 &
  echo $! > "$RUN/toro.pid"
fi
wait_for_port 8081

# The server on http://localhost:8080
exec java -jar target/authorization-server.jar "$@"
