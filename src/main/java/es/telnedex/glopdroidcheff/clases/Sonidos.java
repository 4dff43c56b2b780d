/*
 * Plays kitchen alert sounds through a SoundPool and a MediaPlayer held in static fields. The
 * constructor must run first: it loads the samples and fills the map that the static play methods
 * read, and play on a null player throws. ORDEN_RECIBIDA goes through the MediaPlayer and is
 * rate-limited by a shared timestamp; the two-argument play also lets a different ticket bypass
 * that limit. release frees both players.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.Utils;

public class Sonidos {
    /**
     * Maps raw resource id to the sample id that SoundPool.load returned; an unknown key yields 0.
     */
    private static SparseIntArray mSonidos = new SparseIntArray();
    private static SoundPool player;
    private static MediaPlayer mediaPlay;
    public static final int PAPEL_ARRUGADO = 0;
    public static final int ORDEN_RECIBIDA = 1;
    public static final int LINEA_ANULADA = 2;
    public static final int ALARMA = 3;
    public static final int RECLAMO = 4;
    /**
     * Minimum gap in milliseconds between order-received sounds; lastPlayTime is shared by both
     * play overloads.
     */
    static int INTERVAL=7000;
    static long lastPlayTime=0;

    static Vibrator VIBRAR;

    public Sonidos(Context contexto) {

        // Static players are shared, so a new instance releases the previous ones and every later
        // play uses the newest.
        if (player != null) player.release();
        if (mediaPlay != null) mediaPlay.release();
        // Up to four samples can sound at once on the music stream.
        player = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSonidos.put(R.raw.comandados, player.load(contexto, R.raw.comandados, 1));
        mSonidos.put(R.raw.papersound, player.load(contexto, R.raw.papersound, 1));
        mSonidos.put(R.raw.linea_anulada, player.load(contexto, R.raw.linea_anulada, 1));
        mSonidos.put(R.raw.alertaticket, player.load(contexto, R.raw.alertaticket, 1));
        mSonidos.put(R.raw.reclamado, player.load(contexto, R.raw.reclamado, 1));
        // Built from Utils.ctx rather than contexto, so Utils.ctx must be set before construction.
        mediaPlay = MediaPlayer.create(Utils.ctx, R.raw.comandados);

        VIBRAR = (Vibrator) contexto.getSystemService(Context.VIBRATOR_SERVICE);
    }




    public static void play(int tipo) {

        switch (tipo) {
            case PAPEL_ARRUGADO:
                int PAPER_SOUND = mSonidos.get(R.raw.papersound);
                // Plays once at near-full volume on both channels, priority 0, no loop, normal
                // rate.
                player.play(PAPER_SOUND, .99f, .99f, 0, 0, 1);
                break;
            case ORDEN_RECIBIDA:

                long playTime = System.currentTimeMillis();
                System.out.println("TIEMPO PASADO "+playTime+" "+lastPlayTime);
                // With the last play at 10000 and now 16000 the gap of 6000 is under 7000 and the
                // sound is skipped; at 17001 it plays and resets the timestamp.
                if (mediaPlay != null && playTime-lastPlayTime > INTERVAL) {
                    mediaPlay.start();
                    lastPlayTime = playTime;
                }

                break;
            case ALARMA:
                int ALERT_TICKET = mSonidos.get(R.raw.alertaticket);
                player.play(ALERT_TICKET, .99f, .99f, 0, 0, 1);
                break;
            case LINEA_ANULADA:
                int LINEA_ANULADA = mSonidos.get(R.raw.linea_anulada);
                player.play(LINEA_ANULADA, .99f, .99f, 0, 0, 1);
                break;
            case RECLAMO:
                int RECLAMO = mSonidos.get(R.raw.reclamado);
                player.play(RECLAMO, .99f, .99f, 0, 0, 1);
                break;
        }

    }

    /**
     * Last ticket id passed to the two-argument play, starting at 0.
     */
    static int idTicketSonido=0;

    public static void play(int tipo, int idTicket) {

        // Compared and updated before the switch, so every call records the ticket whatever the
        // sound type.
        boolean diferente = idTicketSonido!=idTicket;
        idTicketSonido = idTicket;
        switch (tipo) {
            case PAPEL_ARRUGADO:
                int PAPER_SOUND = mSonidos.get(R.raw.papersound);
                player.play(PAPER_SOUND, .99f, .99f, 0, 0, 1);
                break;
            case ORDEN_RECIBIDA:

                long playTime = System.currentTimeMillis();
                System.out.println("TIEMPO PASADO "+(playTime-lastPlayTime));
                // A different ticket plays at once: ticket 3 then ticket 4 one second apart both
                // sound, while ticket 4 repeated within seven seconds does not.
                if (mediaPlay != null && (playTime-lastPlayTime > INTERVAL || diferente)) {
                    mediaPlay.start();
                    lastPlayTime = playTime;
                }

                break;
            case ALARMA:
                int ALERT_TICKET = mSonidos.get(R.raw.alertaticket);
                player.play(ALERT_TICKET, .99f, .99f, 0, 0, 1);
                break;
            case LINEA_ANULADA:
                int LINEA_ANULADA = mSonidos.get(R.raw.linea_anulada);
                player.play(LINEA_ANULADA, .99f, .99f, 0, 0, 1);
                break;
            case RECLAMO:
                int RECLAMO = mSonidos.get(R.raw.reclamado);
                player.play(RECLAMO, .99f, .99f, 0, 0, 1);
                break;
        }
    }

    /**
     * Expects player to be set; calling again before a new construction throws
     * NullPointerException, as does any pool sound played after release.
     */
    public void release() {
        player.release();
        player = null;
        if (mediaPlay != null) {
            mediaPlay.release();
            mediaPlay = null;
        }
    }
}
