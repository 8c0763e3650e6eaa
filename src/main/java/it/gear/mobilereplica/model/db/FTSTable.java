package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.FTS;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe che gestisce gli accessi al database per tutte le operazioni relative alla tabella dei documenti
 */
class FTSTable
{
	/**
	 * Classe interna che mantiene i riferimenti ai nomi delle colonne
	 */
	private static final class FTSEntry implements BaseColumns
	{
		private FTSEntry()
		{
		};

		/**
		 * Nome della tabella
		 */
		static final String TABLE_NAME = "FTS";

		/**
		 * fts4 ignores the type names declared for these columns.
		 */
		static final String COLUMN_TEXT = "text";
		static final String COLUMN_TYPE = "type";
		static final String COLUMN_DOC_NAME = "document";
		static final String COLUMN_DOC_LANG = "language";
		static final String COLUMN_RECT_TOP = "rect_top";
		static final String COLUMN_RECT_LEFT = "rect_left";
		static final String COLUMN_RECT_RIGHT = "rect_right";
		static final String COLUMN_RECT_BOTTOM = "rect_bottom";
		static final String COLUMN_PAGE_INDEX = "page";
	}

	/**
	 * Tipo di dato delle colonne testo
	 */
	private static final String TEXT_TYPE = " TEXT";

	/**
	 * Tipo di dato delle colonne numeriche intere
	 */
	private static final String INT_TYPE = " INTEGER";

	/**
	 * Tipo di dato delle colonne con doppia precisione
	 */
	private static final String DOUBLE_TYPE = " DOUBLE";

	/**
	 * Virgola separatore del create/drop table statement
	 */
	private static final String COMMA_SEP = ",";

	/**
	 * Query per la creazione della tabella
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE VIRTUAL TABLE " + FTSEntry.TABLE_NAME + " USING fts4 (" +
			FTSEntry.COLUMN_DOC_NAME + TEXT_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_DOC_LANG + TEXT_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_PAGE_INDEX + INT_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_RECT_LEFT + DOUBLE_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_RECT_TOP + DOUBLE_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_RECT_RIGHT + DOUBLE_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_RECT_BOTTOM + DOUBLE_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_TEXT + TEXT_TYPE + COMMA_SEP +
			FTSEntry.COLUMN_TYPE + TEXT_TYPE + ")";


	/**
	 * Elenco di tutte le colonne della proiezione
	 */
	private static final String[] sProjectionAll = {
			FTSEntry.COLUMN_DOC_NAME,
			FTSEntry.COLUMN_DOC_LANG,
			FTSEntry.COLUMN_TEXT,
			FTSEntry.COLUMN_PAGE_INDEX,
			FTSEntry.COLUMN_RECT_TOP,
			FTSEntry.COLUMN_RECT_LEFT,
			FTSEntry.COLUMN_RECT_RIGHT,
			FTSEntry.COLUMN_TYPE,
			FTSEntry.COLUMN_RECT_BOTTOM,
			"snippet(" + FTSEntry.TABLE_NAME + ", '<b>', '</b>', '...', 7, 10) as " + "snippet"};

	/**
	 * The projections call snippet(FTS, '<b>', '</b>', '...', 7, 10). Matches are wrapped in bold
	 * tags, '...' marks cut text, and about 10 tokens are taken from column 7. Column 7 counts the
	 * CREATE order: document 0, language 1, page 2, rect_left 3, rect_top 4, rect_right 5,
	 * rect_bottom 6, text 7. Reordering the CREATE statement therefore moves the snippet to
	 * another column.
	 */
	private static final String SNIPPET = "snippet";


	/**
	 * Metodo statico che crea la tabella sul database
	 * 
	 * @param db Database SQLite
	 */
	static void createTable(SQLiteDatabase db)
	{
		// Checking sqlite_master first makes repeated calls harmless once the table exists.
		Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master" + " WHERE tbl_name = '" + FTSEntry.TABLE_NAME
				+ "'", null);

		if ((cursor == null) || (cursor.getCount() == 0))
			db.execSQL(SQL_CREATE_ENTRIES);

		if (cursor != null)
			cursor.close();
	}

	/**
	 * Metodo statico che elimina la tabella dal database
	 * 
	 * @param db Database SQLite
	 */
	static void dropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + FTSEntry.TABLE_NAME);
	}

	/**
	 * Metodo statico che inserisce l'oggetto nella tabella, comprese le coordinate di dove andare nel documento
	 * 
	 * @param db Database SQLite
	 * @param fts Oggetto
	 */
	static void insert(SQLiteDatabase db, FTS fts)
	{
		try
		{
			ContentValues values = buildContentValues(fts);
			// Failures are only printed, so the caller cannot tell that a row was not stored.
			db.insert(FTSEntry.TABLE_NAME, null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Metodo statico che elimina i dati del documento dalla tabella
	 * 
	 * @param pdfName Nome del PDF del documento
	 */
	static void delete(SQLiteDatabase db, String pdfName)
	{
		try
		{
			// The document column is compared for equality, so only rows of this exact name go.
			db.delete(
					FTSEntry.TABLE_NAME,
					FTSEntry.COLUMN_DOC_NAME + " = ?",
					new String[]{pdfName});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Metodo statico che controlla se il documento dato è presente all'interno della tabella
	 * 
	 * @param db Database SQLite
	 * @param documentName Nome del documento
	 * @return true se il documento è presente
	 */
	static boolean doesFTSDocumentExist(SQLiteDatabase db, String documentName)
	{
		Cursor cursor = null;
		boolean movedToFirst = false;
		try
		{
			cursor = db.query(
					FTSEntry.TABLE_NAME,
					new String[]{FTSEntry.COLUMN_DOC_NAME},
					FTSEntry.COLUMN_DOC_NAME + " = ?",
					new String[]{documentName},
					null,
					null,
					null);
			if (cursor != null)
			{
				// True when at least one row matched. Also false when the query throws.
				movedToFirst = cursor.moveToFirst();
				cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return movedToFirst;

	}

	/**
	 * Metodo statico che ricerca del testo all'interno di un documento
	 * 
	 * @param db Database SQLite
	 * @param documentName Nome del documento PDF
	 * @param searchedWord Parola da cercare all'interno del PDF
	 * @return Risultati trovati, null se non ce ne sono
	 */
	static List<FTS> searchInDocument(SQLiteDatabase db, String documentName, String searchedWord)
	{
		List<FTS> ftsList = null;
		Cursor cursor = null;

		try
		{
			// Each whitespace-separated word becomes a prefix term. "red car" splits to [red, car]
			// and joins to "red* car". The appended "*" then gives "red* car*", and FTS requires
			// both prefixes. A null word becomes the literal pattern "null*".
			String queryWord = StringUtils.join(StringUtils.split(searchedWord), "* ");

			// Rows with a type are excluded here and are searched only through searchWithType.
			// Results are ordered by page, then larger rect_top first, then ascending rect_left.
			cursor =
					db.query(
							FTSEntry.TABLE_NAME,
							sProjectionAll,
							FTSEntry.COLUMN_DOC_NAME + " = ? AND " + FTSEntry.COLUMN_TYPE + " IS NULL AND " + FTSEntry.COLUMN_TEXT
									+ " MATCH ?",
							new String[]{documentName, queryWord + "*"},
							null,
							null,
							FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + " DESC" + ", " +
									FTSEntry.COLUMN_RECT_LEFT);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// Returns null instead of an empty list when nothing matches or the query
					// throws.
					ftsList = new ArrayList<>();
					for (int i = 0; i < cursor.getCount(); i++)
					{
						ftsList.add(readFromCursor(cursor));
						cursor.moveToNext();
					}

				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
		}
		return ftsList;
	}

	/**
	 * Metodo statico che ricerca del testo all'interno di tutti i documenti
	 * 
	 * @param db Database SQLite
	 * @param docLang Lingua dei documenti, vuota per tutte le lingue
	 * @param searchedWord Parola da cercare all'interno del PDF
	 * @return Risultati trovati, uno per documento, null se non ce ne sono
	 */
	static List<FTS> searchAllDocuments(SQLiteDatabase db, String docLang, String searchedWord)
	{
		List<FTS> ftsList = null;
		Cursor cursor = null;

		try
		{
			String queryWord = StringUtils.join(StringUtils.split(searchedWord), "* ");

			// Returns one row per document. The inner query filters matches. The GROUP BY keeps
			// the lowest matching page as first_page and the number of matching rows as
			// Occurrences. The join with IssuesTable adds Titolo and Copertina and drops documents
			// that have no ID row in that table.
			String query =
					"SELECT " + "Titolo" + ", " + "Copertina" + ", " +
							FTSEntry.COLUMN_DOC_NAME + ", " + FTSEntry.COLUMN_DOC_LANG + ", " +
							FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", first_page, Occurrences, " +
							FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " +
							FTSEntry.COLUMN_RECT_BOTTOM + ", snippet FROM " +
							IssuesTable.TABLE_NAME +
							" INNER JOIN (SELECT " +
							FTSEntry.COLUMN_DOC_NAME + ", " + FTSEntry.COLUMN_DOC_LANG + ", " +
							FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", MIN(" + FTSEntry.COLUMN_PAGE_INDEX +
							") AS first_page, COUNT(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS Occurrences, " +
							FTSEntry.COLUMN_RECT_TOP + ", " +
							FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " +
							FTSEntry.COLUMN_RECT_BOTTOM + ", snippet FROM (SELECT " +
							FTSEntry.COLUMN_DOC_NAME + ", " + FTSEntry.COLUMN_DOC_LANG + ", " +
							FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
							FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + ", " +
							FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM +
							", snippet(" + FTSEntry.TABLE_NAME + ", '<b>', '</b>', '...', 7, 10) as snippet FROM " + FTSEntry.TABLE_NAME +
							" WHERE " + (StringUtils.isEmpty(docLang) ? "" : FTSEntry.COLUMN_DOC_LANG + " = ? AND ") + FTSEntry.COLUMN_TYPE + " IS NULL AND " +
							FTSEntry.COLUMN_TEXT + " MATCH ? ORDER BY " + FTSEntry.COLUMN_DOC_NAME + ", " + FTSEntry.COLUMN_PAGE_INDEX + ", " +
							FTSEntry.COLUMN_RECT_TOP + " DESC" + ", " + FTSEntry.COLUMN_RECT_LEFT +
							") GROUP BY " + FTSEntry.COLUMN_DOC_NAME + ") ON " + FTSEntry.COLUMN_DOC_NAME + " = " +
							IssuesTable.TABLE_NAME +
							".ID";

			// The argument array must follow the placeholders. The language placeholder exists
			// only when docLang is non-empty, so otherwise the pattern is the sole argument.
			cursor = db.rawQuery(query, StringUtils.isEmpty(docLang) ? new String[]{queryWord + "*"} : new String[]{docLang, queryWord + "*"});
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					ftsList = new ArrayList<>();
					for (int i = 0; i < cursor.getCount(); i++)
					{
						FTS fts = readFromCursor(cursor);
						// The outer select has no page column, so readFromCursor leaves the page
						// unset and first_page supplies it.
						fts.setPageIndex(cursor.getInt(cursor.getColumnIndex("first_page")));
						fts.setOccurrences(cursor.getInt(cursor.getColumnIndex("Occurrences")));
						fts.setDocumentTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						fts.setDocumentCover(cursor.getBlob(cursor.getColumnIndex("Copertina")));
						ftsList.add(fts);
						cursor.moveToNext();
					}

				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
		}
		return ftsList;
	}

	/**
	 * Metodo statico che controlla se aggiornare la tabella dei documenti
	 * 
	 * @param db Database SQLite
	 * @return true se manca la colonna del tipo
	 */
	static boolean upgradeFTSTableNeeded(SQLiteDatabase db)
	{
		boolean upgrade = false;

		// The cursor reports column names even on an empty table. The table must exist, because
		// this query is not guarded.
		Cursor cursor = db.rawQuery("SELECT * FROM " + FTSEntry.TABLE_NAME + " LIMIT 0,1", null);
		if (cursor != null)
		{
			if (cursor.getColumnIndex(FTSEntry.COLUMN_TYPE) == -1)
				upgrade = true;
			cursor.close();
		}
		return upgrade;
	}


	/**
	 * Metodo statico che ricerca del testo di un dato tipo all'interno di tutti i documenti
	 * 
	 * @param db Database SQLite
	 * @param searchedWord Parola da cercare all'interno del PDF
	 * @param Type Tipo del testo da cercare
	 * @return Risultati trovati, null se non ce ne sono
	 */
	static List<FTS> searchWithType(SQLiteDatabase db, String searchedWord, String Type)
	{
		List<FTS> FTSList = null;
		Cursor cursor = null;

		try
		{
			String queryWord = StringUtils.join(StringUtils.split(searchedWord), "* ");

			String rawQuery =
					"SELECT " +
							"Titolo" + ", " + FTSEntry.COLUMN_DOC_NAME + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " + FTSEntry.COLUMN_PAGE_INDEX + ", " +
							FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM +
							" FROM " +
							IssuesTable.TABLE_NAME +
							" INNER JOIN (SELECT " +
							FTSEntry.COLUMN_DOC_NAME + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " + FTSEntry.COLUMN_PAGE_INDEX + ", " +
							FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM +
							" FROM " +
							FTSEntry.TABLE_NAME +
							" WHERE " + FTSEntry.COLUMN_TYPE + " = ? AND " + FTSEntry.COLUMN_TEXT + " MATCH ? ORDER BY " +
							FTSEntry.COLUMN_DOC_NAME + ", " +
							FTSEntry.COLUMN_PAGE_INDEX + ", " +
							FTSEntry.COLUMN_RECT_TOP + " DESC" + ", " +
							FTSEntry.COLUMN_RECT_LEFT + ")" + " ON " +
							FTSEntry.COLUMN_DOC_NAME + " = " +
							IssuesTable.TABLE_NAME + "." + "ID";

			// Type binds the first placeholder and the pattern the second. There is no grouping,
			// so this returns one row per match.
			cursor = db.rawQuery(rawQuery, new String[]{Type, queryWord + "*"});

			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					FTSList = new ArrayList<>();
					for (int i = 0; i < cursor.getCount(); i++)
					{
						FTS fts = readFromCursor(cursor);
						fts.setDocumentTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						FTSList.add(fts);
						cursor.moveToNext();
					}

				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
		}
		return FTSList;
	}

	/**
	 * Metodo statico che costruisce i valori della tabella
	 * 
	 * @param fts Oggetto Pagina
	 * @return Valori
	 */
	private static ContentValues buildContentValues(FTS fts)
	{
		ContentValues values = new ContentValues();

		values.put(FTSEntry.COLUMN_TEXT, fts.getText());
		// A null type keeps the row visible to the plain-text searches, which require type IS
		// NULL.
		values.put(FTSEntry.COLUMN_TYPE, fts.getType());
		values.put(FTSEntry.COLUMN_DOC_NAME, fts.getDocument());
		values.put(FTSEntry.COLUMN_DOC_LANG, fts.getLanguage());
		values.put(FTSEntry.COLUMN_RECT_TOP, fts.getRectTop());
		values.put(FTSEntry.COLUMN_RECT_LEFT, fts.getRectLeft());
		values.put(FTSEntry.COLUMN_RECT_RIGHT, fts.getRectRight());
		values.put(FTSEntry.COLUMN_RECT_BOTTOM, fts.getRectBottom());
		values.put(FTSEntry.COLUMN_PAGE_INDEX, fts.getPageIndex());

		return values;
	}

	/**
	 * Metodo statico che costruisce l'oggetto a partire dai valori nel cursore
	 * 
	 * @param cursor Cursore del database
	 * @return Oggetto del documento
	 */
	private static FTS readFromCursor(Cursor cursor)
	{
		FTS fts = new FTS();
		// Snippet, language and page are optional in the cursor. The other columns are read
		// unconditionally, so every query feeding this method must select them.
		if (cursor.getColumnIndex(SNIPPET) > -1)
			fts.setSnippet(cursor.getString(cursor.getColumnIndex(SNIPPET)));
		fts.setText(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_TEXT)));
		fts.setType(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_TYPE)));
		fts.setRectTop(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_TOP)));
		fts.setDocument(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_DOC_NAME)));
		if (cursor.getColumnIndex(FTSEntry.COLUMN_DOC_LANG) > -1)
			fts.setLanguage(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_DOC_LANG)));
		if (cursor.getColumnIndex(FTSEntry.COLUMN_PAGE_INDEX) > -1)
			fts.setPageIndex(cursor.getInt(cursor.getColumnIndex(FTSEntry.COLUMN_PAGE_INDEX)));
		fts.setRectLeft(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_LEFT)));
		fts.setRectRight(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_RIGHT)));
		fts.setRectBottom(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_BOTTOM)));
		return fts;
	}

}
