/*
 * Tests SObjectPool with a numbering factory, an initial size of 1 and a cap of 2. get hands out
 * pooled objects first and then creates new ones; free keeps objects up to the cap and reports
 * each to onFree, while objects beyond the cap go to onFreeFail.
 */
package com.mongodb.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class SObjectPoolTest {

    @Test
    void freeKeepsObjectsUpToTheCapAndReportsTheRest() {
        AtomicInteger created = new AtomicInteger();
        // Each new builder is numbered "#1", "#2" and so on, so the output shows which objects
        // were made when; one is built up front, as getCurrentSize shows.
        SObjectPool<StringBuilder> pool = new SObjectPool<>(() -> new StringBuilder("#" + created.incrementAndGet()), 1, 2);
        List<String> freed = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        // SFunction keeps its constructor argument as initParam, which prefixes each recorded
        // name.
        pool.setOnFree(new SFunction<String, StringBuilder>("kept") {
            @Override
            public void run(StringBuilder sb) {
                freed.add(initParam + sb);
            }
        });
        pool.setOnFreeFail(new SFunction<String, StringBuilder>("dropped") {
            @Override
            public void run(StringBuilder sb) {
                refused.add(initParam + sb);
            }
        });
        assertEquals(1, pool.getCurrentSize());

        // The first get takes the prebuilt #1; #2 and #3 are made on demand, which leaves the pool
        // empty.
        StringBuilder a = pool.get();
        StringBuilder b = pool.get();
        StringBuilder c = pool.get();
        assertEquals(List.of("#1", "#2", "#3"), List.of(a.toString(), b.toString(), c.toString()));
        assertEquals(0, pool.getCurrentSize());

        // a and b fill the cap of 2, so c is refused and reported as "dropped#3".
        pool.free(a);
        pool.free(b);
        pool.free(c);
        assertEquals(List.of("kept#1", "kept#2"), freed);
        assertEquals(List.of("dropped#3"), refused);
        // The kept objects come back in the order they were freed; the third get must build a new
        // one because c was not kept.
        assertSame(a, pool.get());
        assertSame(b, pool.get());
        assertNotSame(c, pool.get());
    }
}
