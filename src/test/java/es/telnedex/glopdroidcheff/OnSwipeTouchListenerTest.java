package es.telnedex.glopdroidcheff;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OnSwipeTouchListenerTest {

    // Deslizar una fila a la derecha avanza el estado y a la izquierda lo retrocede.
    @Test
    public void deslizarLlamaOnSwipeRightYOnSwipeLeft() {
        final List<String> llamadas = new ArrayList<>();
        View fila = new View(RuntimeEnvironment.getApplication());
        fila.setOnTouchListener(new OnSwipeTouchListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSwipeLeft() {
                llamadas.add("izquierda");
            }

            @Override
            public void onSwipeRight() {
                llamadas.add("derecha");
            }
        });

        deslizar(fila, 50, 450);
        deslizar(fila, 450, 50);

        assertEquals(Arrays.asList("derecha", "izquierda"), llamadas);
    }

    private void deslizar(View v, float desde, float hasta) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, desde, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (desde + hasta) / 2, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, hasta, 100, 0));
    }
}
