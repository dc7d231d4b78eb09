package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * D-Bus reply of 19 values, in field order; dbus-java builds it through its only public
 * constructor.
 */
public final class NTuple19<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> extends Tuple
{
    /**
     * The Position numbers give the D-Bus struct order and must stay 0 to 18, one per field, with
     * no gaps.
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
    @Position(6)
    public final G g;
    @Position(7)
    public final H h;
    @Position(8)
    public final I i;
    @Position(9)
    public final J j;
    @Position(10)
    public final K k;
    @Position(11)
    public final L l;
    @Position(12)
    public final M m;
    @Position(13)
    public final N n;
    @Position(14)
    public final O o;
    @Position(15)
    public final P p;
    @Position(16)
    public final Q q;
    @Position(17)
    public final R r;
    @Position(18)
    public final S s;

    /**
     * dbus-java passes the values in Position order, so the parameter order must match the field
     * positions exactly.
     */
    public NTuple19(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, O o, P p, Q q, R r, S s)
    {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.q = q;
        this.r = r;
        this.s = s;
    }
}
