// Stands in for the Android device's screen and touch panel: finds the view, menu item or dialog button
// showing a text in the top activity's windows and touches it with real MotionEvents (tap, long tap,
// swipe), types into and empties text fields, sends the BACK key, lists the visible texts and saves a PNG
// of the windows (native graphics). No app logic: it only reads what the app's windows show.
package dispositivo;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class Pantalla {

    private final Dispositivo dispositivo;

    Pantalla(Dispositivo dispositivo) {
        this.dispositivo = dispositivo;
    }

    /** The top activity's windows, bottom to top: its own, then its dialogs and popups. */
    static List<View> ventanas(Activity arriba) {
        List<View> r = new ArrayList<>();
        if (arriba == null) {
            return r;
        }
        View decor = arriba.getWindow().getDecorView();
        r.add(decor);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v != decor && v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE
                    && actividad(v.getContext()) == arriba) {
                r.add(v);
            }
        }
        return r;
    }

    private static Activity actividad(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The screen as lines: the activity, then each window's visible texts (list rows on one line). */
    List<String> textos(Activity arriba) {
        List<String> out = new ArrayList<>();
        if (arriba == null) {
            out.add("Activity: (none, home screen)");
            return out;
        }
        out.add("Activity: " + arriba.getClass().getSimpleName());
        List<View> vs = ventanas(arriba);
        for (int i = 0; i < vs.size(); i++) {
            if (i > 0) {
                out.add("Window " + i + ":");
            }
            recorrer(vs.get(i), "  ", out, null);
        }
        return out;
    }

    private static void recorrer(View v, String sangria, List<String> out, List<String> fila) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String e = etiqueta(v);
        if (e != null) {
            if (fila != null) {
                fila.add(e);
            } else {
                out.add(sangria + e);
            }
        }
        if (!(v instanceof ViewGroup)) {
            return;
        }
        ViewGroup g = (ViewGroup) v;
        boolean lista = esLista(v);
        for (int i = 0; i < g.getChildCount(); i++) {
            View h = g.getChildAt(i);
            if (lista) {
                List<String> f = new ArrayList<>();
                int pos = out.size();
                out.add(null);
                recorrer(h, sangria + "  ", out, f);
                if (f.isEmpty()) {
                    out.remove(pos);
                } else {
                    out.set(pos, sangria + "  - " + String.join(" | ", f));
                }
            } else {
                recorrer(h, sangria, out, fila);
            }
        }
    }

    private static boolean esLista(View v) {
        return v instanceof AdapterView || v instanceof RecyclerView;
    }

    /** How a view shows on the screen, or null when it shows no text. */
    private static String etiqueta(View v) {
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String t = e.getText().length() > 0 ? e.getText().toString()
                    : "(" + (e.getHint() == null ? "" : e.getHint()) + ")";
            return "[" + linea(t) + "]" + (e.isFocused() ? "*" : "");
        }
        if (v instanceof TextView) {
            String t = linea(((TextView) v).getText());
            if (v instanceof CompoundButton) {
                return ((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t).trim();
            }
            if (t.isEmpty()) {
                return null;
            }
            return v instanceof Button ? "<" + t + ">" : t;
        }
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            return "(" + linea(v.getContentDescription()) + ")";
        }
        return null;
    }

    private static String linea(CharSequence t) {
        return t == null ? "" : t.toString().trim().replaceAll("\\s*\n\\s*", " / ");
    }

    private static String texto(View v) {
        if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().length() > 0) {
            return linea(((TextView) v).getText());
        }
        return v.getContentDescription() == null ? null : linea(v.getContentDescription());
    }

    /**
     * The shown view whose text is TEXT (exact, then ignoring case, then containing it), top window first;
     * of several in a window, the clickable one (a button over a title with the same text).
     */
    private static View[] buscar(Activity arriba, String texto) {
        List<View> vs = ventanas(arriba);
        for (int modo = 0; modo < 3; modo++) {
            for (int i = vs.size() - 1; i >= 0; i--) {
                View v = buscarEn(vs.get(i), texto, modo, true);
                v = v != null ? v : buscarEn(vs.get(i), texto, modo, false);
                if (v != null) {
                    return new View[] {vs.get(i), v};
                }
            }
        }
        throw new IllegalArgumentException("nothing on the screen shows \"" + texto + "\"");
    }

    private static View buscarEn(View v, String buscado, int modo, boolean pulsable) {
        if (!v.isShown()) {
            return null;
        }
        String t = texto(v);
        if (t != null && (!pulsable || v.isClickable())
                && (modo == 0 ? t.equals(buscado) : modo == 1 ? t.equalsIgnoreCase(buscado)
                : t.toLowerCase().contains(buscado.toLowerCase()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = buscarEn(g.getChildAt(i), buscado, modo, pulsable);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** `tap TEXT` / `longtap TEXT`: a finger down and up on the view (or menu item) showing TEXT. */
    void tocar(Activity arriba, String texto, boolean largo) {
        View[] rv = buscar(arriba, texto);
        View raiz = rv[0];
        View v = rv[1];
        float[] c = centro(raiz, v);
        // Unlike a finger on a real screen, which can only touch what lies inside the window, this
        // stub still reaches a view that is scrolled out of sight: it calls the view's click or
        // long-click handler directly and sends no touch events.
        if (c == null) {
            // Off the window (scrolled away): the click the view would get.
            if (largo) {
                v.performLongClick();
            } else {
                v.performClick();
            }
            return;
        }
        long t = SystemClock.uptimeMillis();
        toque(raiz, t, MotionEvent.ACTION_DOWN, c[0], c[1]);
        dispositivo.esperar(largo ? ViewConfiguration.getLongPressTimeout() + 200 : 60);
        toque(raiz, t, MotionEvent.ACTION_UP, c[0], c[1]);
    }

    /** `swipe left|right TEXT`: a quick horizontal fling across the list row showing TEXT. */
    void deslizar(Activity arriba, String texto, boolean izquierda) {
        View[] rv = buscar(arriba, texto);
        View raiz = rv[0];
        View fila = rv[1];
        for (View v = fila; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (esLista((View) v.getParent())) {
                fila = v;
                break;
            }
        }
        float[] c = centro(raiz, fila);
        if (c == null) {
            throw new IllegalArgumentException("the row showing \"" + texto + "\" is off the screen");
        }
        float ancho = fila.getWidth() * 0.35f;
        float desde = izquierda ? c[0] + ancho : c[0] - ancho;
        float hasta = izquierda ? c[0] - ancho : c[0] + ancho;
        long t = SystemClock.uptimeMillis();
        toque(raiz, t, MotionEvent.ACTION_DOWN, desde, c[1]);
        for (int i = 1; i <= 10; i++) {
            toqueEn(raiz, t, t + i * 10, MotionEvent.ACTION_MOVE, desde + (hasta - desde) * i / 10, c[1]);
        }
        toqueEn(raiz, t, t + 110, MotionEvent.ACTION_UP, hasta, c[1]);
    }

    /** Centre of v in its window, or null when it lies outside the window. */
    private static float[] centro(View raiz, View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        float x = p[0] + v.getWidth() / 2f;
        float y = p[1] + v.getHeight() / 2f;
        if (v.getWidth() == 0 || x < 0 || y < 0 || x >= raiz.getWidth() || y >= raiz.getHeight()) {
            return null;
        }
        return new float[] {x, y};
    }

    private static void toque(View raiz, long bajada, int accion, float x, float y) {
        toqueEn(raiz, bajada, SystemClock.uptimeMillis(), accion, x, y);
    }

    private static void toqueEn(View raiz, long bajada, long t, int accion, float x, float y) {
        MotionEvent e = MotionEvent.obtain(bajada, t, accion, x, y, 0);
        raiz.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * `type TEXT`: into the focused text field, else the first empty one. `clear` (TEXT null): the focused
     * field's select-all and delete.
     */
    void escribir(Activity arriba, String texto) {
        List<View> vs = ventanas(arriba);
        EditText campo = null;
        for (int i = vs.size() - 1; i >= 0 && campo == null; i--) {
            View f = vs.get(i).findFocus();
            if (f instanceof EditText && f.isShown()) {
                campo = (EditText) f;
            }
        }
        for (int i = vs.size() - 1; i >= 0 && campo == null && texto != null; i--) {
            campo = vacio(vs.get(i));
        }
        if (campo == null) {
            throw new IllegalArgumentException(texto == null ? "no text field has the focus (tap one)"
                    : "no text field to type into");
        }
        campo.requestFocus();
        if (texto == null) {
            campo.selectAll();
            texto = "";
        }
        int a = Math.max(0, Math.min(campo.getSelectionStart(), campo.getSelectionEnd()));
        int b = Math.max(0, Math.max(campo.getSelectionStart(), campo.getSelectionEnd()));
        campo.getText().replace(a, b, texto);
    }

    private static EditText vacio(View v) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof EditText && v.isEnabled() && ((EditText) v).getText().length() == 0) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = vacio(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** `back`: the BACK key to the top window. */
    void atras(Activity arriba) {
        if (arriba == null) {
            throw new IllegalArgumentException("no activity on the screen");
        }
        List<View> vs = ventanas(arriba);
        View raiz = vs.get(vs.size() - 1);
        long t = SystemClock.uptimeMillis();
        boolean hecho = raiz.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        hecho |= raiz.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        if (!hecho && vs.size() == 1) {
            arriba.onBackPressed();
        }
    }

    /** `shot FILE`: the top activity's window with its dialogs and popups over it, as a PNG. */
    String captura(Activity arriba, String nombre) {
        List<View> vs = ventanas(arriba);
        if (vs.isEmpty()) {
            throw new IllegalArgumentException("no activity on the screen");
        }
        View base = vs.get(0);
        Bitmap b = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        base.draw(c);
        for (int i = 1; i < vs.size(); i++) {
            View v = vs.get(i);
            int x = 0;
            int y = 0;
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    c.drawARGB((int) (lp.dimAmount * 255), 0, 0, 0);
                }
                boolean centrada = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
                        || lp.gravity == Gravity.CENTER || lp.gravity == 0;
                x = centrada ? (b.getWidth() - v.getWidth()) / 2 : lp.x;
                y = centrada ? (b.getHeight() - v.getHeight()) / 2 : lp.y;
            }
            c.save();
            c.translate(x, y);
            v.draw(c);
            c.restore();
        }
        File f = new File(nombre).getAbsoluteFile();
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot write " + f + ": " + e.getMessage());
        }
        return f + " (" + b.getWidth() + "x" + b.getHeight() + ")";
    }
}
