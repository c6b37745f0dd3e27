/*
 * Plain JUnit tests of EventBus: an event reaches only the subscribers of its own class, and a
 * disposed subscription gets nothing more. The first test subscribes through
 * getInstance().subscribe and getDefault().register, so it passes only if both reach the bus that
 * post uses.
 */
package com.elvaren.base.util;

import static org.junit.Assert.assertEquals;

import io.reactivex.disposables.Disposable;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest {

    @Test
    public void postedEventReachesOnlyTheSubscribersOfItsClass() {
        final List<String> texts = new ArrayList<>();
        final List<Integer> numbers = new ArrayList<>();
        Disposable a = EventBus.getInstance().subscribe(String.class, texts::add);
        Disposable b = EventBus.getDefault().register(Integer.class, numbers::add);

        EventBus.getInstance().post("hello");
        // 42 is boxed to Integer, so only the Integer subscriber should get it.
        EventBus.getInstance().post(42);

        assertEquals(List.of("hello"), texts);
        assertEquals(List.of(42), numbers);
        a.dispose();
        // Disposing at the end leaves no subscriber behind for a later test.
        b.dispose();
    }

    @Test
    public void disposedSubscriberGetsNothingMore() {
        final List<String> texts = new ArrayList<>();
        Disposable d = EventBus.getInstance().subscribe(String.class, texts::add);
        d.dispose();

        EventBus.getInstance().post("late");

        assertEquals(0, texts.size());
    }
}
