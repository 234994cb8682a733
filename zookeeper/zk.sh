#!/bin/bash
# A ZooKeeper server on 127.0.0.1:2181 from the Maven Central jar the build already uses.
#   zookeeper/zk.sh start        start it (data and log in target/zookeeper)
#   zookeeper/zk.sh load [file]  run a file of zkCli commands, zookeeper/scenario.zk by default
#   zookeeper/zk.sh stop         stop it
cd "$(dirname "$0")/.." || exit 1
[ -s target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
ZK=target/zookeeper
case "$1" in
start)
    mkdir -p $ZK
    printf 'tickTime=2000\ndataDir=%s\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' "$PWD/$ZK/data" > $ZK/zoo.cfg
    nohup java -cp "$CP" org.apache.zookeeper.server.ZooKeeperServerMain $ZK/zoo.cfg > $ZK/zookeeper.log 2>&1 &
    echo $! > $ZK/pid ;;
load)
    # zkCli also needs commons-cli, which the build leaves out
    [ -f $ZK/commons-cli-1.4.jar ] || mvn -q dependency:copy -Dartifact=commons-cli:commons-cli:1.4 -DoutputDirectory=$ZK
    java -cp "$CP:$ZK/commons-cli-1.4.jar" org.apache.zookeeper.ZooKeeperMain -server 127.0.0.1:2181 < "${2:-zookeeper/scenario.zk}" ;;
stop)
    kill "$(cat $ZK/pid)" && rm $ZK/pid ;;
*)
    echo "usage: $0 start|load [file]|stop" >&2; exit 1 ;;
esac
