-- The tables that the app reads before any of its code creates them; the bundled src/main/assets/digitalreplica.db
-- is made from this file: python3 -c "import sqlite3; sqlite3.connect('src/main/assets/digitalreplica.db').executescript(open('build/digitalreplica.sql').read())"
-- The app adds its later columns and tables itself on the first run.
CREATE TABLE Users (username TEXT, password TEXT, url TEXT, current INTEGER);
CREATE TABLE Issues (ID TEXT PRIMARY KEY, Titolo TEXT, Copertina BLOB, NomePdf TEXT, LastIssueHash TEXT, LastSyncDate INTEGER);
CREATE TABLE Attachments (id INTEGER PRIMARY KEY, PageNum INTEGER, Note TEXT, IsBookmarked INTEGER, PdfTitle TEXT,
    PdfnumYear TEXT, PdfName TEXT, AttachmentDate INTEGER, PdfCode TEXT);
