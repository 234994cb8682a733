package cn.com.drabevia.asdk.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Properties files shared by several processes, e.g. the configuration cache under user.home.
 * Every access holds a {@link FileLock} on the file (shared for reading, exclusive for writing),
 * so a reader never sees a half-written file from another process. Inside this JVM the accesses
 * to one file are serialised first, because the JVM refuses overlapping FileLocks of its own.
 */
public final class MutilFileLocks {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    private MutilFileLocks() {
    }

    /**
     * Replaces the file's content with the properties in {@link Properties#store} format,
     * creating the file and its parent directories when missing.
     */
    public static void saveAsProperties(File file, Properties properties, String comment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.store(out, comment);
        byte[] bytes = out.toByteArray();

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("Cannot create directory " + parent);
        }
        ReentrantLock lock = lockOf(file);
        lock.lock();
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            try (FileLock fileLock = channel.lock()) {
                channel.truncate(0);
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(false);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the file in {@link Properties#load} format. A file that does not exist gives empty
     * properties.
     */
    public static Properties loadPropertiesFromFile(File file) throws IOException {
        Properties properties = new Properties();
        if (!file.exists()) {
            return properties;
        }
        byte[] bytes;
        ReentrantLock lock = lockOf(file);
        lock.lock();
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            try (FileLock fileLock = channel.lock(0L, Long.MAX_VALUE, true)) {
                bytes = readAll(channel);
            }
        } finally {
            lock.unlock();
        }
        properties.load(new ByteArrayInputStream(bytes));
        return properties;
    }

    private static byte[] readAll(FileChannel channel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(channel.size(), Integer.MAX_VALUE - 8));
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        channel.position(0);
        while (channel.read(buffer) > 0) {
            buffer.flip();
            out.write(buffer.array(), 0, buffer.limit());
            buffer.clear();
        }
        return out.toByteArray();
    }

    private static ReentrantLock lockOf(File file) throws IOException {
        return LOCKS.computeIfAbsent(file.getCanonicalPath(), key -> new ReentrantLock());
    }
}
