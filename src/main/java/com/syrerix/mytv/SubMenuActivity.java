/*
 * Shows the sub categories of one live, movie or series category in a horizontal pager whose pages
 * shrink away from the centre. onCreate reads the content type and parent category id from the
 * launching intent, looks the parent up in shared data, shows its cached sub categories at once
 * and starts a background task of the matching type to refetch them. Each task parses the server's
 * JSON into Category items and, on success, replaces the parent's cached list before rebuilding
 * the pager. Clicking a page or pressing the centre key opens the live player, movie or series
 * screen for the chosen sub category, passing the same four extras.
 */
package com.syrerix.mytv;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtil;

public class SubMenuActivity extends AppCompatActivity
{
    /**
     * Working copy of the parent's sub categories read by the pager and the key handler; it is
     * refilled from category.categories on each load rather than sharing that list.
     */
    public final ArrayList<Category> categories = new ArrayList<>();
    /**
     * 1 for live, 2 for movies, 3 for series, taken from the TYPE extra; -1 when the extra is
     * missing.
     */
    public int contentType;
    public int categoryId;
    /**
     * Parent category found in shared data; if it stays null, onCreate finishes the activity.
     */
    public Category category = null;
    public TextView titleView;
    public ImageView backgroundView;
    public ImageView logoView;
    public ViewPager pager;
    
    @Override
    public final boolean dispatchKeyEvent( KeyEvent event )
    {
        // The centre key opens the sub category shown in the middle of the pager
        if( event.getAction() == KeyEvent.ACTION_DOWN )
        {
            // An empty list (still loading, or failed) opens nothing
            if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && !this.categories.isEmpty() )
            {
                // getCurrentItem indexes the same list the adapter counts, so it is in range while
                // the list is non-empty.
                Category subCategory = this.categories.get( pager.getCurrentItem() );
                
                if( this.category != null )
                {
                    Intent intent;
                    // Here the parent's type picks the screen, while the click listener uses the
                    // sub category's own type.
                    switch( this.category.type )
                    {
                        case 1:
                            intent = new Intent( this, LivePlayer.class );
                            break;
                        case 2:
                            intent = new Intent( this, MovieActivity.class );
                            break;
                        case 3:
                            intent = new Intent( this, SerieActivity.class );
                            break;
                        default:
                            // An unknown type returns false without calling super, so the key gets
                            // no default handling either.
                            return false;
                    }
                    // This path and the click listener send the same four extras, so the opened
                    // screen receives the same data either way.
                    intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    intent.putExtra( "TYPE", this.contentType );
                    intent.putExtra( "CATEGORY", subCategory );
                    intent.putExtra( "CATEGORY_ID", this.categoryId );
                    intent.putExtra( "SUBCATEGORY_ID", subCategory.id );
                    startActivity( intent );
                    return true;
                }
            }
        }
        // Other keys, and the centre key with no parent, fall through to normal handling.
        return super.dispatchKeyEvent( event );
    }
    
    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.swipe_layout );
        
        this.titleView = findViewById( R.id.title );
        this.backgroundView = findViewById( R.id.background );
        this.logoView = findViewById( R.id.app_logo );
        Glide.with( this ).load( Global.logo ).into( this.logoView );
    
        this.pager = findViewById( R.id.viewpager );
        
        this.contentType = getIntent().getIntExtra( "TYPE", -1 );
        // finish only schedules closing; the method carries on, no case below matches -1, category
        // stays null and the later check returns.
        if( this.contentType == -1 ) { finish(); }
        this.categoryId = getIntent().getIntExtra( "CATEGORY_ID", -1 );
        
        // Each branch sets its background, looks the parent up in its own list and starts the
        // refetch only when the parent exists.
        switch( this.contentType )
        {
            case 1:
                if( Global.bg_live != null && !Global.bg_live.isEmpty() ) {
                    Glide.with( this ).load( Global.bg_live ).into( this.backgroundView );
                }
                this.category = Global.getLiveCatById( this.categoryId );
                if( this.category != null ) {
                    // The task runs while onCreate continues; its onPostExecute runs later on the
                    // main thread, after the cached list is already shown.
                    new LiveCategoriesTask().execute();
                }
                break;
            case 2:
                if( Global.bg_movies != null && !Global.bg_movies.isEmpty() ) {
                    Glide.with( this ).load( Global.bg_movies ).into( this.backgroundView );
                }
                this.category = Global.getMovieCatById( this.categoryId );
                if( this.category != null ) {
                    new MovieCategoriesTask().execute();
                }
                break;
            case 3:
                if( Global.bg_series != null && !Global.bg_series.isEmpty() ) {
                    Glide.with( this ).load( Global.bg_series ).into( this.backgroundView );
                }
                this.category = Global.getSerieCatById( this.categoryId );
                if( this.category != null ) {
                    new SerieCategoriesTask().execute();
                }
                break;
        }
        // An unknown type or an id not found in shared data ends here with no pager set up.
        if( this.category == null ) { finish(); return; }
        
        this.titleView.setText( this.category.title );
        // Cached sub categories show at once; an empty cache leaves the pager without an adapter
        // until a task finishes.
        this.categories.addAll( this.category.categories );
        // Keeps up to 10 pages on each side of the current one built, so nearby items are not
        // re-inflated while scrolling.
        pager.setOffscreenPageLimit( 10 );
        pager.setClipToPadding( false );
        // Two fifths of the width as padding on each side leaves one fifth in the middle for the
        // current page; on a 1920-pixel screen the margin is 768 and the centre slot 384 pixels,
        // and disabling clipping lets neighbours show in the padding.
        int margin = getResources().getDisplayMetrics().widthPixels * 2 / 5;
        pager.setPadding( margin, 0, margin, 0 );
        pager.setPageTransformer( false, new SubMenuActivity.ScalePageTransformer() );
        if( !this.categories.isEmpty() )
        {
            pager.setAdapter( new CategoryPagerAdapter() );
        }
    }
    
    /**
     * Fetches the parent's live sub categories on a background thread and swaps them in on the
     * main thread; the movie and series tasks differ only in the URL helper and the type they
     * stamp.
     */
    public final class LiveCategoriesTask extends AsyncTask<String,Void,Boolean>
    {
        /**
         * Filled only in doInBackground and read only in onPostExecute, so the shared lists are
         * never touched off the main thread.
         */
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public final Boolean doInBackground( String... params )
        {
            try
            {
                String json = HttpUtil.get( Global.getLiveSubCategories( SubMenuActivity.this.category.id ) );
                // A null response counts as failure and leaves the cached list as it was.
                if( json == null ) { return Boolean.FALSE; }
                
                JSONArray catsArr = new JSONArray( json );
                for( int i = 0; i < catsArr.length(); i++ ) {
                    Category item = new Category();
                    JSONObject jsonObject = catsArr.getJSONObject( i );
                    // A missing field or wrong type throws, and the catch turns it into failure,
                    // so a partly parsed array is never used.
                    item.id = jsonObject.getInt( "id" );
                    // Type 1 makes the click listener open the live player for these items.
                    item.type = 1;
                    item.title = jsonObject.getString( "name" );
                    item.image = jsonObject.getString( "logo" );
                    { this.loaded.add( item ); }
                }
                return Boolean.TRUE;
            }
            catch( Exception e ) { return Boolean.FALSE; }
        }
    
        @Override
        public final void onPostExecute( Boolean success )
        {
            // The cached list is replaced here on the main thread, and only by a whole list
            if( success ) {
                SubMenuActivity.this.category.categories.clear();
                SubMenuActivity.this.category.categories.addAll( this.loaded );
            }
            // The pager is rebuilt even on failure, then showing the cached list.
            SubMenuActivity.this.categories.clear();
            SubMenuActivity.this.categories.addAll( SubMenuActivity.this.category.categories );
            // Setting a new adapter makes the pager read the refreshed list's size and pages.
            pager.setAdapter( new CategoryPagerAdapter() );
        }
    }
    
    /**
     * Same flow as the live task, using the movie sub category URL.
     */
    public final class MovieCategoriesTask extends AsyncTask<String,Void,Boolean>
    {
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public final Boolean doInBackground( String... params )
        {
            try
            {
                String json = HttpUtil.get( Global.getMovieSubCategories( SubMenuActivity.this.category.id ) );
                if( json == null ) { return Boolean.FALSE; }
                
                JSONArray catsArr = new JSONArray( json );
                for( int i = 0; i < catsArr.length(); i++ ) {
                    Category item = new Category();
                    JSONObject jsonObject = catsArr.getJSONObject( i );
                    item.id = jsonObject.getInt( "id" );
                    // Type 2 makes the click listener open MovieActivity.
                    item.type = 2;
                    item.title = jsonObject.getString( "name" );
                    item.image = jsonObject.getString( "logo" );
                    { this.loaded.add( item ); }
                }
                return Boolean.TRUE;
            }
            catch( Exception e ) { return Boolean.FALSE; }
        }
        
        @Override
        public final void onPostExecute( Boolean success )
        {
            // The cached list is replaced here on the main thread, and only by a whole list
            if( success ) {
                SubMenuActivity.this.category.categories.clear();
                SubMenuActivity.this.category.categories.addAll( this.loaded );
            }
            // As in the live task, the working list is refilled and the pager rebuilt whether or
            // not the fetch succeeded.
            SubMenuActivity.this.categories.clear();
            SubMenuActivity.this.categories.addAll( SubMenuActivity.this.category.categories );
            pager.setAdapter( new CategoryPagerAdapter() );
        }
    }
    
    /**
     * Same flow as the live task, using the series sub category URL.
     */
    public final class SerieCategoriesTask extends AsyncTask<String,Void,Boolean>
    {
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public final Boolean doInBackground( String... params )
        {
            try
            {
                String json = HttpUtil.get( Global.getSerieSubCategories( SubMenuActivity.this.category.id ) );
                if( json == null ) { return Boolean.FALSE; }
                
                JSONArray catsArr = new JSONArray( json );
                for( int i = 0; i < catsArr.length(); i++ ) {
                    Category item = new Category();
                    JSONObject jsonObject = catsArr.getJSONObject( i );
                    item.id = jsonObject.getInt( "id" );
                    // Type 3 makes the click listener open SerieActivity.
                    item.type = 3;
                    item.title = jsonObject.getString( "name" );
                    item.image = jsonObject.getString( "logo" );
                    { this.loaded.add( item ); }
                }
                return Boolean.TRUE;
            }
            catch( Exception e ) { return Boolean.FALSE; }
        }
    
        @Override
        public final void onPostExecute( Boolean success )
        {
            // The cached list is replaced here on the main thread, and only by a whole list
            if( success ) {
                SubMenuActivity.this.category.categories.clear();
                SubMenuActivity.this.category.categories.addAll( this.loaded );
            }
            // As in the live task, the working list is refilled and the pager rebuilt whether or
            // not the fetch succeeded.
            SubMenuActivity.this.categories.clear();
            SubMenuActivity.this.categories.addAll( SubMenuActivity.this.category.categories );
            pager.setAdapter( new CategoryPagerAdapter() );
        }
    }
    
    /**
     * Builds each page from the categories list when the page is created; that list is only
     * replaced together with a new adapter.
     */
    public final class CategoryPagerAdapter extends PagerAdapter
    {
        @Override
        public final int getCount() { return SubMenuActivity.this.categories.size(); }
    
        @Override
        public final boolean isViewFromObject( @NonNull View view, @NonNull Object object ) { return view.equals( object ); }
    
        @Override
        @NonNull
        public final Object instantiateItem( @NonNull ViewGroup container, int position )
        {
            ViewGroup layout = (ViewGroup) LayoutInflater.from( container.getContext())
                    .inflate( R.layout.swipe_item, container, false );
            TextView title = layout.findViewById( R.id.title );
            ImageView image = layout.findViewById( R.id.image );
            // The image square is a fifth of the screen width, the same as the centre slot the
            // padding leaves; 1920 pixels gives 384 by 384.
            int spacing = SubMenuActivity.this.getResources().getDisplayMetrics().widthPixels / 5;
            image.setLayoutParams( new LinearLayout.LayoutParams( spacing, spacing ) );
            // The listener captures the position, not the item, and looks the item up again on
            // click.
            image.setOnClickListener( new CategoryPagerAdapter.CategoryClickListener( position ) );
            
            Category category = SubMenuActivity.this.categories.get( position );
            // A null entry keeps the layout's default title and image.
            if( category != null )
            {
                title.setText( category.title );
                // The placeholder shows while loading and when the image location is empty.
                Glide.with( SubMenuActivity.this ).load( category.image ).placeholder( R.drawable.no_image ).into( image );
            }
            
            container.addView( layout, 0 );
            
            return layout;
        }
    
        @Override
        public final void destroyItem( @NonNull ViewGroup container, int position, @NonNull Object object ) {
            // The object is the layout that instantiateItem returned for this position.
            container.removeView( (View) object );
        }
    
        public final class CategoryClickListener implements View.OnClickListener
        {
            public final int position;
        
            public CategoryClickListener( int position )
            {
                this.position = position;
            }
        
            @Override
            public final void onClick( View v )
            {
                // The sub category's own type, set by the loading tasks, picks the screen to open.
                Category category = SubMenuActivity.this.categories.get( this.position );
                if( category != null )
                {
                    Intent intent;
                    SubMenuActivity activity = SubMenuActivity.this;
                    switch( category.type )
                    {
                        case 1:
                            intent = new Intent( activity, LivePlayer.class );
                            break;
                        case 2:
                            intent = new Intent( activity, MovieActivity.class );
                            break;
                        case 3:
                            intent = new Intent( activity, SerieActivity.class );
                            break;
                        default:
                            // An unknown type opens nothing.
                            return;
                    }
                    intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    intent.putExtra( "TYPE", activity.contentType );
                    intent.putExtra( "CATEGORY", category );
                    intent.putExtra( "CATEGORY_ID", activity.categoryId );
                    intent.putExtra( "SUBCATEGORY_ID", category.id );
                    activity.startActivity( intent );
                }
            }
        }
    }
    
    public final class ScalePageTransformer implements ViewPager.PageTransformer
    {
        /**
         * Largest scale, reached by the centred page.
         */
        private final static float MAX_SCALE = 1.1F;
    
        public ScalePageTransformer() {}
    
        // Pages shrink the farther they are from position 2
        @Override
        public final void transformPage( @NonNull View view, float position )
        {
            // The left padding is two page widths, so the centred page arrives at position 2;
            // there the scale is 1.1, at 3 or 1 it is 1.1/1.5 ≈ 0.73, and at 0 or 4 it is 1.1/2 =
            // 0.55.
            float scaleFactor = MAX_SCALE / (Math.abs( position - 2.0F ) / 2.0F + 1.0F);
            view.setScaleX( scaleFactor );
            view.setScaleY( scaleFactor );
        }
    }
}
