/*
 * A two-field D-Bus struct, a String then a boolean, marshalled by dbus-java in @Position order.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

public final class Struct6 extends Struct
{
    @Position(0)
    public final String value;
    @Position(1)
    public final boolean enabled;

    public Struct6(String v1, boolean v2)
    {
        value = v1;
        enabled = v2;
    }
}
