/*
 * Declares annotation types that describe a screen, all kept at run time so they can be read
 * through reflection while the app runs. ActivityOptions holds the settings; the other three are
 * empty markers or carry one int.
 */
package com.pelmelin.support.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotations that describe a screen.
 */
public class V1 {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ActivityOptions {
        int mode() default 0;

        boolean flag() default false;

        boolean enabled() default true;

        boolean translucent() default false;

        int color() default 0;

        /**
         * Both orientation values default to -1, unlike the other ints, which default to 0.
         */
        int screenOrientation() default -1;

        int orientation() default -1;

        int statusBarColor() default 0;

        boolean lightStatusBar() default false;

        int titleBar() default 0;

        int value() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ActivityConfig {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Config {
        int value() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Activity {
    }
}
