package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * D-Bus reply of 5 values, in field order; dbus-java builds it through its only public
 * constructor.
 */
public final class Quintuple<A, B, C, D, E> extends Tuple
{
    /**
     * Positions 0 to 4 give the D-Bus order and match the constructor's parameter order; change
     * them together.
     */
    @Position(0)
    public final A a;
    @Position(1)
    public final B b;
    @Position(2)
    public final C c;
    @Position(3)
    public final D d;
    @Position(4)
    public final E e;

    public Quintuple(A a, B b, C c, D d, E e)
    {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
