/*
 * Marker annotation for constructors and methods. SOURCE retention means the compiler discards it,
 * so it carries no runtime meaning.
 */
package fi.fennovo.goteam.client.views;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface AView {
}
