package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * D-Bus reply of 2 values, in field order; dbus-java builds it through its only public
 * constructor.
 */
public final class Pair<A, B> extends Tuple
{
    /**
     * Positions 0 and 1 match the constructor's parameter order; keep the two in step.
     */
    @Position(0)
    public final A a;
    @Position(1)
    public final B b;

    public Pair(A a, B b)
    {
        this.a = a;
        this.b = b;
    }
}
