/*
 * Displays text in upper case without changing the underlying text, by copying each character
 * through Character.toUpperCase into a new CharBuffer that is returned as the displayed sequence.
 */
package fi.fennovo.goteam.client.utilities;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.nio.Buffer;
import java.nio.CharBuffer;

public class AllCapsTransformation implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        int length = source.length();
        CharBuffer morphed = CharBuffer.allocate(length);
        for (int i = 0; i < length; ++i) {
            char src = source.charAt(i);
            char dst = Character.toUpperCase(src);
            morphed.put(dst); 
        }
        ((Buffer) morphed).flip();

        return morphed;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect) {
    }

}
