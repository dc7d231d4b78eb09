package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * D-Bus reply of 6 values, in field order; dbus-java builds it through its only public
 * constructor.
 */
public final class Sextuple<A, B, C, D, E, F> extends Tuple
{
    /**
     * Positions 0 to 5 give the D-Bus order. The constructor takes its parameters in the same
     * order, so change both together.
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
    @Position(5)
    public final F f;

    public Sextuple(A a, B b, C c, D d, E e, F f)
    {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
