package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Grupo_cocina;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser for the kitchen groups reply of the POS (<B11>, one line, answer to order 11).
 * Each G row is written to TB_GRUPOS_COCINA as it is read.
 */
public class XMLPullParserHandlerGruposCocina extends XMLPullParserHandlerFilas {

    private static final String GRUPO_COCINA = "G";
    private static final String ID_GRUPO_COCINA = "IG";
    private static final String DESCRIPCION = "D";
    private static final String ORDEN = "O";

    public XMLPullParserHandlerGruposCocina(Context context) {
        super(context, "LECTOR_GRUPOS_COCINA", GRUPO_COCINA, "grupos de cocina");
    }

    @Override
    protected void leerFila(XmlPullParser xpp) {
        Grupo_cocina grupo = new Grupo_cocina();
        grupo.setID(Integer.parseInt(xpp.getAttributeValue(null, ID_GRUPO_COCINA)));
        grupo.setDescripcion(xpp.getAttributeValue(null, DESCRIPCION));
        grupo.setOrden(Integer.parseInt(xpp.getAttributeValue(null, ORDEN)));
        grupo.addToDb(context);
        Log.d(TAG, "parse: Grupo de cocina " + grupo.getID() + " " + grupo.getDescripcion());
    }
}
