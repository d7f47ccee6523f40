package com.nokia.mid.appl.sensor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextResourcesTest
{
    @Test
    public void fillsArgumentsIntoShippedText()
    {
        assertEquals("3/7", TextResources.get(208, new String[] {"3", "7"}));
        assertEquals("frame_100.png", TextResources.get(252));
        assertEquals("", TextResources.get(99999));
    }
}
