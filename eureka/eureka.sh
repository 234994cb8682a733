#!/bin/bash
# A Eureka server on 127.0.0.1:8761 (path /eureka/), built from this directory's Maven project.
#   eureka/eureka.sh start   build it if needed and start it (log in eureka/target/eureka.log)
#   eureka/eureka.sh stop    stop it
cd "$(dirname "$0")" || exit 1
case "$1" in
start)
    [ -f target/eureka-server-1.0.0-SNAPSHOT.jar ] || mvn -q -B package || exit 1
    nohup java -jar target/eureka-server-1.0.0-SNAPSHOT.jar > target/eureka.log 2>&1 &
    echo $! > target/pid
    for i in $(seq 60); do curl -sf http://127.0.0.1:8761/eureka/apps > /dev/null && exit 0; sleep 1; done
    echo "eureka did not start, see eureka/target/eureka.log" >&2; exit 1 ;;
stop)
    kill "$(cat target/pid)" && rm target/pid ;;
*)
    echo "usage: $0 start|stop" >&2; exit 1 ;;
esac
