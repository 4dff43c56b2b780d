package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Salon;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser for the delivery zones reply of the POS (<B15>, one line, answer to order 24).
 * Each Z row is written to TB_SALONES as it is read: a salon under the next free id, with ZONA and
 * RECOGER. A zone already stored is skipped by the insert.
 */
public class XMLPullParserHandlerZonasReparto extends XMLPullParserHandlerFilas {

    private static final String ZONA_REPARTO = "Z";
    private static final String ZONA = "SZ";
    private static final String DESCRIPCION = "D";
    private static final String RECOGER = "RE";

    public XMLPullParserHandlerZonasReparto(Context context) {
        super(context, "LECTOR_ZONAS_REPARTO", ZONA_REPARTO, "zonas de reparto");
        // Sets the context that the static getIdNuevaSalon reads.
        new DataBaseHelper(context);
    }

    @Override
    protected void leerFila(XmlPullParser xpp) {
        Salon salon = new Salon(context, DataBaseHelper.getIdNuevaSalon(),
                xpp.getAttributeValue(null, DESCRIPCION), xpp.getAttributeValue(null, ZONA),
                xpp.getAttributeValue(null, RECOGER));
        Log.d(TAG, "parse: Zona de reparto " + salon.getDescripcion());
    }
}
