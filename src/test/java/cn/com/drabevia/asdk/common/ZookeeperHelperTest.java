/*
 * Runs the shared ZookeeperHelper against an in-process Curator TestingServer on 127.0.0.1. One
 * client is built and started before all tests and handed to getInstance, and the server is closed
 * after all of them. Both tests work in the same tree, so nodes created by one stay visible to the
 * other. Lock paths are passed as the last argument of the calls that take one.
 */
package cn.com.drabevia.asdk.common;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.Watcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shared ZooKeeper client against a real ZooKeeper server on 127.0.0.1.
 */
class ZookeeperHelperTest {

	private static TestingServer server;

	private static ZookeeperHelper helper;

	@BeforeAll
	static void start() throws Exception {
		// true starts the server at once on a free port.
		server = new TestingServer(true);
		CuratorFramework client = ZookeeperHelper.build("127.0.0.1", server.getPort());
		// Started before it is handed to getInstance.
		client.start();
		helper = ZookeeperHelper.getInstance(client);
	}

	@AfterAll
	static void stop() throws IOException {
		server.close();
	}

	@Test
	void createsListsAndWatchesUnderLocks() throws Exception {
		helper.createNode("/agree/systems/S1/providers/a", true, "/LOCKS/S1");
		// Creating the same node a second time must not throw.
		helper.createNode("/agree/systems/S1/providers/a", true, "/LOCKS/S1");
		BlockingQueue<Watcher.Event.EventType> events = new ArrayBlockingQueue<>(4);
		// watch returns the current children and registers the watcher. The queue collects the
		// event types the watcher sees.
		List<String> children = helper.watch("/agree/systems/S1/providers", e -> events.add(e.getType()), false, "/LOCKS/S1");
		assertEquals(List.of("a"), children);

		helper.createNode("/agree/systems/S1/providers/b", false, null);
		// Adding child "b" must fire NodeChildrenChanged within ten seconds; poll returns null on
		// timeout, which fails the assertion.
		assertEquals(Watcher.Event.EventType.NodeChildrenChanged, events.poll(10, TimeUnit.SECONDS));
		assertEquals(2, helper.getChildren("/agree/systems/S1/providers", false, "/LOCKS/S1").size());
	}

	@Test
	void createsAMissingNodeWithItsParentsOnlyUnderAnExistingTopNode() throws Exception {
		// Makes the top node /agree exist.
		helper.createNode("/agree/services/M1", false, null);
		// With true, getChildren creates the missing path and all its parents and returns an empty
		// list.
		assertTrue(helper.getChildren("/agree/services/M2/1.0.0/configs/properties", true, null).isEmpty());
		assertTrue(helper.checkIfExist("/agree/services/M2/1.0.0/configs/properties"));
		// /other does not exist, so the same call fails with IOException instead of creating it.
		assertThrows(IOException.class, () -> helper.getChildren("/other/services/M2/1.0.0/configs", true, null));
	}
}
