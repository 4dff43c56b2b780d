package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Articulo;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser for the articles reply of the POS (<B2>, one line, answer to order 12).
 * Each A row is written to TB_ARTICULOS as it is read.
 */
public class XMLPullParserHandlerArticulosTPV extends XMLPullParserHandlerFilas {

    private static final String ARTICULO = "A";
    private static final String ID_ARTICULO = "IA";
    private static final String DESCRIPCION = "D";
    private static final String ID_GRUPO_COCINA = "IG";

    public XMLPullParserHandlerArticulosTPV(Context context) {
        super(context, "LECTOR_ARTICULOS", ARTICULO, "articulos");
    }

    @Override
    protected void leerFila(XmlPullParser xpp) {
        Articulo articulo = new Articulo();
        articulo.setID(Integer.parseInt(xpp.getAttributeValue(null, ID_ARTICULO)));
        articulo.setDescripcion(xpp.getAttributeValue(null, DESCRIPCION));
        articulo.setID_GC(Integer.parseInt(xpp.getAttributeValue(null, ID_GRUPO_COCINA)));
        articulo.addToDb(context);
        Log.d(TAG, "parse: Articulo " + articulo.getID() + " grupo " + articulo.getID_GC());
    }
}
