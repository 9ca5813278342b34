/*
 * Stand-in for the phone's speaker (the Nokia sound API, which no package registry serves): it
 * plays nothing and prints what it was asked to play. It is not Nokia's class.
 */
package com.nokia.mid.sound;

public class Sound
{
    private final byte data[];
    private final int type;

    public Sound(byte data[], int type)
    {
        this.data = data;
        this.type = type;
    }

    public void play(int loop)
    {
        // Only prints the loop count; in Nokia's API a loop of 0 repeats without end.
        System.out.println("Sound: play " + data.length + " bytes of type " + type + ", " + loop + " time(s)");
    }
}
