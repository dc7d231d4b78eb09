package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * D-Bus reply of 3 values, in field order; dbus-java builds it through its only public
 * constructor.
 */
public final class Triplet<A, B, C> extends Tuple
{
    /**
     * Positions 0 to 2 give the D-Bus order and match the constructor's parameter order.
     */
    @Position(0)
    public final A a;
    @Position(1)
    public final B b;
    @Position(2)
    public final C c;

    public Triplet(A a, B b, C c)
    {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
