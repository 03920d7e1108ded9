package it.zalledor.free2move;

/**
 * Classe che definisce un modello di base da utilizzare
 * per ottenere una Activity che presenti un'action bar e
 * la funzionalità di ricerca offerta da {@link SearchActivity}.
 */
public abstract class AbstractBaseActivity extends SearchActivity {
}
