/*
 * Groups fourteen nested two-field structs into one D-Bus struct, which is the reply type of
 * Config.get_system_settings. dbus-java marshals the members in @Position order.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

public final class SystemSettings extends Struct
{
    @Position(0)
    public final Struct2 setting2;
    @Position(1)
    public final Struct3 setting3;
    @Position(2)
    public final Struct4 setting4;
    @Position(3)
    public final Struct5 setting5;
    @Position(4)
    public final Struct6 setting6;
    @Position(5)
    public final Struct7 setting7;
    @Position(6)
    public final Struct8 setting8;
    /**
     * This is the only member whose second field is an int rather than a boolean.
     */
    @Position(7)
    public final Struct9 setting9;
    @Position(8)
    public final Struct10 setting10;
    @Position(9)
    public final Struct11 setting11;
    @Position(10)
    public final Struct12 setting12;
    @Position(11)
    public final Struct13 setting13;
    @Position(12)
    public final Struct14 setting14;
    @Position(13)
    public final Struct15 setting15;

    /**
     * Positions run from 0 to 13 while the names run from 2 to 15, so setting N sits at position N
     * minus 2; for example, setting9 is at position 7. The constructor parameters follow the same
     * sequence.
     */
    public SystemSettings(Struct2 v2, Struct3 v3, Struct4 v4, Struct5 v5, Struct6 v6, Struct7 v7, Struct8 v8, Struct9 v9, Struct10 v10, Struct11 v11, Struct12 v12, Struct13 v13, Struct14 v14, Struct15 v15)
    {
       setting2 = v2; 
       setting3 = v3; 
       setting4 = v4; 
       setting5 = v5; 
       setting6 = v6; 
       setting7 = v7; 
       setting8 = v8; 
       setting9 = v9; 
       setting10 = v10; 
       setting11 = v11; 
       setting12 = v12; 
       setting13 = v13; 
       setting14 = v14; 
       setting15 = v15; 
    }
}
