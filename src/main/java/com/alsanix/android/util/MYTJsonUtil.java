package com.alsanix.android.util;

import com.alsanix.android.core.MYTApplication;

import java.io.IOException;
import java.io.InputStream;

public class MYTJsonUtil {

    /**
     * Maps JSON to an object with the app's Jackson mapper, which skips unknown keys.
     */
    public static <T> T mapJsonResult(Class<T> clazz, InputStream inputStream) throws IOException {
        return MYTApplication.getJsonMapper().readValue(inputStream, clazz);
    }
}
