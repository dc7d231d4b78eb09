/*
 * A two-field D-Bus struct, a String then an int, marshalled by dbus-java in @Position order.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

public final class Struct9 extends Struct
{
    @Position(0)
    public final String value;
    @Position(1)
    public final int number;

    public Struct9(String v1, int v2)
    {
        value = v1;
        number = v2;
    }
}
