package com.ixnevik.screenrecorderplugin;

public final class R
{
    private R()
    {
    }

    public static final class string
    {
        public static final int app_name = 0x7f060000;

        private string()
        {
        }
    }

}
