/*
 * Unit tests that run without an Android runtime: a reference-counted lease, count and byte
 * eviction in a cache, and migration of session files between directories. Each test builds its
 * own instances and temporary files.
 */
package com.pelrazo.app.manager

import com.pelrazo.desktop.nodejs.AccountFileMigration
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** SharedServerLease, StaticCache and AccountFileMigration. */
class ManagerTest {
    @Test
    fun leaseCreatesOnceAndClosesWithTheLastOwner() {
        val closed = mutableListOf<Any>()
        // The factory makes a new object each call and the closer records what it closes, so
        // identity shows whether a cycle was reused.
        val lease = SharedServerLease({ Any() }, { closed += it })
        val first = lease.acquire()
        assertSame(first, lease.acquire())
        lease.release(first)
        assertTrue(closed.isEmpty())
        // Two acquires need two releases; only the second one closes.
        lease.release(first)
        assertEquals(listOf(first), closed)
        val second = lease.acquire()
        assertNotSame(first, second)
        // A stale instance from the closed cycle changes nothing.
        lease.release(first)
        assertEquals(1, closed.size)
        lease.release(second)
        assertEquals(listOf(first, second), closed)
    }

    @Test
    fun cacheEvictsLeastRecentlyUsedPastCountOrBytes() {
        val cache = StaticCache()
        (0 until 30).forEach { cache["k$it"] = ByteArray(1) }
        // 30 one-byte entries fill the count. Reading k0 makes it recent, so adding k30 evicts k1,
        // the least recently used, and the size stays 30.
        cache["k0"]
        cache["k30"] = ByteArray(1)
        assertEquals(30, cache.size)
        assertTrue("k0" in cache)
        assertFalse("k1" in cache)
        val bytes = StaticCache()
        // Byte limit: after c is added, a, the oldest, is gone, while b and c keep 3_000_000
        // bytes.
        bytes["a"] = ByteArray(2_000_000)
        bytes["b"] = ByteArray(2_000_000)
        bytes["c"] = ByteArray(1_000_000)
        assertEquals(listOf("b", "c"), bytes.keys.toList())
    }

    @Test
    fun migrationMovesKeepsExistingAndStopsAtADirectory() {
        val root = Files.createTempDirectory("migration").toFile()
        val source = File(root, "old").apply { mkdirs() }
        val target = File(root, "accounts")
        File(source, ".bodian-session.json").writeText("new")
        // First move: the file goes into the newly created target and leaves the source.
        AccountFileMigration.migrateBodian(source, target)
        assertEquals("new", File(target, ".bodian-session.json").readText())
        assertFalse(File(source, ".bodian-session.json").exists())

        // An existing target file is kept and the older source copy is dropped; a file the target
        // lacks is moved; the source ends empty.
        File(source, ".bodian-session.json").writeText("older")
        File(source, ".bodian-session.device").writeBytes(byteArrayOf(1, 2))
        AccountFileMigration.migrateBodian(source, target)
        assertEquals("new", File(target, ".bodian-session.json").readText())
        assertArrayEquals(byteArrayOf(1, 2), File(target, ".bodian-session.device").readBytes())
        assertTrue(source.list()!!.isEmpty())

        // A directory in the file's place makes migration throw IOException and leaves the source
        // file where it was.
        File(source, ".bodian-session.device").writeText("x")
        File(target, ".bodian-session.device").delete()
        File(target, ".bodian-session.device").mkdirs()
        assertTrue(runCatching { AccountFileMigration.migrateBodian(source, target) }.exceptionOrNull() is IOException)
        assertTrue(File(source, ".bodian-session.device").exists())
        // Nothing to move creates no target directory.
        val empty = File(root, "none")
        AccountFileMigration.migrateBodian(File(root, "missing"), empty)
        assertFalse(empty.exists())
        root.deleteRecursively()
    }
}
