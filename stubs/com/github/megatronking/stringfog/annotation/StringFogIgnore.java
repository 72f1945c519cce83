// Stand-in for the string-encryption plugin's annotation (not served by any registry): it marks a
// class whose literals the plugin leaves unencrypted; here it only has to exist.
package com.github.megatronking.stringfog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StringFogIgnore {
}
