package org.apache.a.a;

import java.io.Serializable;

import org.apache.a.a.c.a;

public final class c_2 implements Serializable {
    private final a b = new a();
    private final Object a;

    /**
     * The source is stored once and passed to every b_2 built by the two a methods.
     */
    public c_2(Object source) {
        a = source;
    }

    public final int a() {
        return b.a.size();
    }

    public final void a(int i, String s) {
        new b_2(a, i, s);
        // the listeners are walked through without being notified
        for (Object o : b) {}
    }

    public final void a(String s, String s1) {
        new b_2(a, s, s1);
        // the listeners are walked through without being notified
        for (Object o : b) {}
    }
}
