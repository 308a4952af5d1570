/*
 * Stores saved articles in one SQLite table on the device, with one row per save and an optional
 * JPEG thumbnail. The fragment inserts rows from a background thread and checks or removes them
 * from the UI thread. The query and write methods are synchronized on the helper, so these calls
 * run one at a time. Reads match rows by title and deletes match by article id. The schema is
 * version 1, and an upgrade drops the table along with every saved article.
 */
package com.zalratec.saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SavedDBHelper extends SQLiteOpenHelper
{
    /**
     * Raising this value makes onUpgrade run on existing installs, which erases all saved rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "savedArticles";
    private static final String TABLE_ARTICLES = "articles";
 
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "date";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_LINK = "link";
    private static final String KEY_ARTICLE_ID = "article_id";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_SITE = "site";
    private static final String KEY_THUMBNAIL = "thumbnail";
     
    public SavedDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    public void onCreate(SQLiteDatabase db)
    {
        // The id column is an INTEGER PRIMARY KEY that addArticle never sets, so SQLite assigns it
        // as the row id. The article's own id is kept separately as text in article_id.
        String CREATE_ARTICLES_TABLE = "CREATE TABLE " + TABLE_ARTICLES + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE + " TEXT," + KEY_TITLE + " TEXT,"  + KEY_CONTENT + " TEXT,"  + KEY_LINK + " TEXT," + KEY_ARTICLE_ID + " TEXT," + KEY_AUTHOR + " TEXT," + KEY_SITE + " TEXT," + KEY_THUMBNAIL + " BLOB" + ")";
        db.execSQL(CREATE_ARTICLES_TABLE);
    }
 
    // Upgrading database
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Dropping and recreating the table discards all saved articles rather than migrating
        // them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTICLES);
        onCreate(db); // Create tables again
    }
    
   public boolean isArticleSaved(SavedArticle article)
   {
	   // Returns true when any row has the same title. A null article returns false without a
	   // query.
	   return article != null?getArticle(article) != null:false;
   }
 
    // Adding new article
    public synchronized void addArticle(SavedArticle article)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, article.getDate());
        values.put(KEY_TITLE, article.getTitle());
        values.put(KEY_CONTENT, article.getContent());
        values.put(KEY_LINK, article.getLink());
        values.put(KEY_ARTICLE_ID, article.getId());
        values.put(KEY_AUTHOR, article.getAuthor());
        values.put(KEY_SITE, article.getSite());
        
        // The thumbnail is stored as JPEG at quality 90; without one, the column is left NULL.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (article.thumbnail != null)
        {
        	article.thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        	values.put(KEY_THUMBNAIL, stream.toByteArray());
        }
 
        // Nothing here checks for an existing row, so saving the same article twice stores two
        // rows; the fragment calls isArticleSaved first.
        db.insert(TABLE_ARTICLES, null, values);
        // The database is closed after each write, so the next call reopens it through
        // getWritableDatabase. The methods are synchronized, so this close never cuts short a
        // query on another thread.
        db.close(); // Closing database connection
    }
 
    // Getting article
    public synchronized SavedArticle getArticle(SavedArticle article)
    {
        SQLiteDatabase db = this.getReadableDatabase();
         
        // Rows match by exact title, and if several share a title only the first one read is
        // returned.
        Cursor cursor = db.query(TABLE_ARTICLES, new String[] {KEY_DATE, KEY_TITLE, KEY_CONTENT, KEY_LINK, KEY_ARTICLE_ID, KEY_AUTHOR, KEY_SITE, KEY_THUMBNAIL}, KEY_TITLE + "=?", new String[] { article.getTitle() }, null, null, null, null);
        
        SavedArticle savedArticle;
        
        if (cursor != null && cursor.moveToFirst())
        {
        	String date = cursor.getString(cursor.getColumnIndex(KEY_DATE));
        	String title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
        	String content = cursor.getString(cursor.getColumnIndex(KEY_CONTENT));
        	String link = cursor.getString(cursor.getColumnIndex(KEY_LINK));
        	String articleId = cursor.getString(cursor.getColumnIndex(KEY_ARTICLE_ID));
        	String author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
        	String site = cursor.getString(cursor.getColumnIndex(KEY_SITE));
        	
        	savedArticle = new SavedArticle(date, title, content, link, articleId, author, site);
        	
        	// A NULL blob leaves the returned article without a thumbnail.
        	byte[] bytes =   cursor.getBlob(cursor.getColumnIndex(KEY_THUMBNAIL));
        	
        	if (bytes != null)
        	{
        		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        		savedArticle.thumbnail = bmp;
        	}
        }
        else
        {
        	savedArticle = null;
        }
        cursor.close();
        
        return savedArticle;
    }
    
    /**
     * Reads only the thumbnail column, so the article content is not loaded. Returns null when no
     * row has this title or the row has no thumbnail.
     */
    public synchronized Bitmap getBitmapForArticle(String articleTitle)
    {
    	Bitmap bmp = null;
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ARTICLES, new String[] {KEY_THUMBNAIL}, KEY_TITLE + "=?", new String[] {articleTitle}, null, null, null, null);
        
        if (cursor != null && cursor.moveToFirst())
        {
        	byte[] bytes =  cursor.getBlob(cursor.getColumnIndex(KEY_THUMBNAIL));
        	if (bytes != null)
        		bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        cursor.close();
        
        return bmp;
    }
 
    public synchronized List<SavedArticle> getAllArticles()
    {
        List<SavedArticle> articleList = new ArrayList<SavedArticle>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_ARTICLES;
        
        // Opened through getWritableDatabase although it only reads, and like the other reads it
        // leaves the database open.
        SQLiteDatabase db = this.getWritableDatabase();
         
        Cursor cursor = db.rawQuery(selectQuery, null);
       
        if (cursor.moveToFirst())
        {
            // Thumbnails are not loaded here. A row that throws while being read is logged and
            // skipped, and the loop goes on to the next row.
            do
            {
            	try
            	{
            		String date = cursor.getString(cursor.getColumnIndex(KEY_DATE));
                	String title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
                	String content = cursor.getString(cursor.getColumnIndex(KEY_CONTENT));
                	String link = cursor.getString(cursor.getColumnIndex(KEY_LINK));
                	String articleId = cursor.getString(cursor.getColumnIndex(KEY_ARTICLE_ID));
                	String author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
                	String site = cursor.getString(cursor.getColumnIndex(KEY_SITE));
                	
                	SavedArticle article = new SavedArticle(date, title, content, link, articleId, author, site);
                	articleList.add(article);
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            	
            } while (cursor.moveToNext());
        }
        cursor.close();
   
        return articleList;
    }
 
    public synchronized void deleteArticle(SavedArticle article)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by article_id, so every row sharing that id is removed, even rows whose titles
        // differ.
        db.delete(TABLE_ARTICLES, KEY_ARTICLE_ID + " = ?", new String[] {String.valueOf(article.getId())});
        db.close();
    }
}
