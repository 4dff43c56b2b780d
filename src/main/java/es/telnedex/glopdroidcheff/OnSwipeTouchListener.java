package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listener de arrastre: un deslizamiento horizontal hacia la derecha llama a onSwipeRight y hacia
 * la izquierda a onSwipeLeft. Las filas que redefinen onTouch deciden ellas mismas cuándo llamarlos.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int UMBRAL_DISTANCIA = 100;
    private static final int UMBRAL_VELOCIDAD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > UMBRAL_DISTANCIA
                        && Math.abs(velocityX) > UMBRAL_VELOCIDAD) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
