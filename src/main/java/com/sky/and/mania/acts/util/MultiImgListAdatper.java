/*
 * Groups a flat list of image records into ListView rows of three cells in portrait or five in
 * landscape, so each adapter position is one row and each cell one record. Records get an IDX when
 * added and keep their selection state in SEL_YN with an order number in ORD. getView draws that
 * state and reports cell clicks to the listener with the record's flat index. genOrd renumbers the
 * selected records and repaints their on-screen cells through setControl and getViewWithRp, which
 * map a flat index back to its row and cell.
 */
package com.sky.and.mania.acts.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;

import java.io.File;
import java.util.Collections;

public class MultiImgListAdatper extends BaseAdapter 
{
	public String tag = getClass().getName();
	
	public static final int    BUT_MODE_SELECT = 0;
	public static final int    BUT_MODE_DELETE = 1;
	
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	
	private Context base;
	/**
	 * Cells per row. getCount, getItem, getView and getViewWithRp all read it, and setDirection
	 * sets it to PORT_IMG_NUM or LAND_IMG_NUM.
	 */
	private int itemperrow = 3;
	private static final int PORT_IMG_NUM = 3;
	private static final int LAND_IMG_NUM = 5;
	
	public MultiImgListAdatper(Context base,int butmode)
	{
		this.base = base;
	}

	/**
	 * Collects the records whose SEL_YN is "Y" into a new list sorted by ORD with MapCompareAsInt.
	 */
	public SkyDataList getSelected()
	{
		SkyDataList list = new SkyDataList();
		for(int i=0;i<source.size();i++)
		{
			if(source.get(i).isEqual("SEL_YN", "Y"))
			{
				list.add(source.get(i));
			}
		}
		
		Collections.sort(list,new MapCompareAsInt("ORD",1));
		
		return list;
	}
	
	/**
	 * Updates only the cell already on screen for this record, found by its IDX; if that row is
	 * scrolled off, nothing changes here.
	 */
	public void setControl(SkyDataMap map,ListView lstMain)
	{
		View layImg = this.getViewWithRp(map.getAsInt("IDX"),lstMain);
		if(layImg==null)
		{
			return;
		}
		if(map.isEqual("SEL_YN", "Y"))
		{
			layImg.findViewWithTag("tvOrd").setVisibility(View.VISIBLE);
			layImg.findViewWithTag("ivButton").setVisibility(View.GONE);
			((TextView)layImg.findViewWithTag("tvOrd")).setText(map.getAsString("ORD"));
		}
		else
		{
			layImg.findViewWithTag("tvOrd").setVisibility(View.GONE);
			layImg.findViewWithTag("ivButton").setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Renumbers ORD of the selected records to 1..n in their current ORD order, refreshes their
	 * visible cells and returns n+1 for the next selection; two selected with ORD 3 and 5 become 1
	 * and 2, and 3 is returned.
	 */
	public int genOrd(ListView lstMain)
	{
		SkyDataList list = new SkyDataList();
		
		for(int i=0;i<source.size();i++)
		{
			if(source.get(i).isEqual("SEL_YN", "Y"))
			{
				list.add(source.get(i));
			}
		}
		
		Collections.sort(list,new MapCompareAsInt("ORD",1));
		Log.d(tag,list.toString());
		
		for(int i=0;i<list.size();i++)
		{
			list.get(i).put("ORD", (i+1));
			setControl(list.get(i), lstMain);
		}
		
		return list.size()+1;
	}
	
	/**
	 * With 3 per row, index 7 is row 2, cell 1, tag "lay2". The child index subtracts the first
	 * visible position less the header count, and the result is null when the row is not on
	 * screen.
	 */
	public View getViewWithRp(int numOfData, ListView lstMain)
	{
	    int itemPerRow = itemperrow; 
	    int uidx = numOfData / itemPerRow;
		int i = numOfData % itemPerRow;
		
        int scrollPos = uidx - (lstMain.getFirstVisiblePosition() - lstMain.getHeaderViewsCount());
        if (scrollPos < 0 || scrollPos >= lstMain.getChildCount())
        {
            Log.w(tag, "Unable to get view for desired position, because it's not being displayed on screen.");
            return null;
        }
        View child = lstMain.getChildAt(scrollPos);
        return child.findViewWithTag("lay"+(i+1));
        
     }
	
	public void setDirection(int direction)
	{
		switch( direction )
		{
	 	    case Configuration.ORIENTATION_PORTRAIT:
 	    		this.itemperrow = PORT_IMG_NUM;
 	    		break;
	 	    case Configuration.ORIENTATION_LANDSCAPE:
	 	    	this.itemperrow = LAND_IMG_NUM;
	 	    	break;
		 	default:
 	    		this.itemperrow = PORT_IMG_NUM;
 	    		break;
		}
	}
	
	public void setOnSkyListener(OnSkyListener osl)
	{
		this.osl = osl;
	}
	
	@Override
	public int getCount() 
	{
		// Rounds up: 7 records at 3 per row give 7/3 = 2, plus 1 for the remainder, so 3 rows.
		if(source == null ||source.size()==0) {return 0;}
		if( source.size()%itemperrow == 0 )
		{
			return source.size()/itemperrow;
		}
		else
		{
			return (source.size()/itemperrow)+1;
		}
	}
	
	public void setList(SkyDataList list)
	{
		// Clearing first makes addAll number the new records from 0.
		source.clear();
		this.addAll(list);
	}

	public void removeAll()
	{
		source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList list)
	{
		source.addAll(list);
		// IDX is rewritten for every record from 0 so it equals the record's flat index in source,
		// which getViewWithRp relies on.
		for(int i=0;i<source.size();i++)
		{
			source.get(i).put("IDX",i);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) 
	{
		SkyDataList list = new SkyDataList();
		// Slice for one row: position 2 at 3 per row reads indices 6 to 8, and the size check
		// drops those past the end, so the last row can hold fewer.
		for(int i=position*itemperrow;i<(itemperrow+(position*itemperrow));i++)
		{
			if(source.size()>i)
			{
				list.add(source.get(i));
			}
		}
		return list;
	}

	/**
	 * Takes a flat record index, not a row position.
	 */
	public Object getItemWithRp(int position) 
	{
		return source.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup container) 
	{
		View view = convertView;
		if(view == null)
		{
			LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_multi_img,null);
		}	
		
		final SkyDataList  items       = (SkyDataList) this.getItem(position);
		RelativeLayout[]   layImg      = new RelativeLayout[LAND_IMG_NUM];
		ImageView[]        ivImg       = new ImageView[LAND_IMG_NUM];
		ImageView[]        ivButton    = new ImageView[LAND_IMG_NUM];
		TextView[]         tvOrd      = new TextView[LAND_IMG_NUM];
		
		
		// The row layout holds cells tagged lay1 to lay5, each containing ivImg, ivButton and
		// tvOrd; all five are looked up so a reused row can be reset.
		for(int i=0;i<LAND_IMG_NUM;i++)
		{
			layImg[i] = (RelativeLayout) view.findViewWithTag("lay"+(i+1));
			ivImg[i] = (ImageView) layImg[i].findViewWithTag("ivImg");
			ivButton[i] = (ImageView) layImg[i].findViewWithTag("ivButton");
			tvOrd[i] = (TextView) layImg[i].findViewWithTag("tvOrd");
		}

		View layRow = view.findViewById(R.id.layRow);
		// Cells beyond the current per-row count are GONE so portrait rows show three.
		if(itemperrow<LAND_IMG_NUM)
		{
			for(int i=itemperrow;i<LAND_IMG_NUM;i++)
			{layImg[i].setVisibility(View.GONE);}
		}
		else
		{
			for(int i=itemperrow;i<LAND_IMG_NUM;i++)
			{layImg[i].setVisibility(View.VISIBLE);}
		}
		
		// Empty cells in the last row are INVISIBLE rather than GONE, so they keep their space and
		// the filled cells line up with the rows above.
		for(int i=0;i<itemperrow;i++)
		{
			if(items.size()>i)
			{
				layImg[i].setVisibility(View.VISIBLE);
			}
			else
			{
				layImg[i].setVisibility(View.INVISIBLE);
			}
		}
		
		
		
		for(int i=0;i<items.size();i++)
		{
			// TAG_IDX stores the 1-based cell within the row.
			items.get(i).put("TAG_IDX", (i+1));
			ImageView iv = ivImg[i];

			String originpath = items.get(i).getAsString("PATH");

			// The placeholder goes in first so a reused view does not show the previous record's
			// image while GalleryImageLoader loads this one by ID from PATH.
			iv.setImageResource(R.drawable.img_null_img);
			GalleryImageLoader.getInstance().addToList(items.get(i).getAsString("ID"),new File(originpath),iv,200);
			// Flat index of this record: row 2, cell 0 at 3 per row gives 6, sent as the event's
			// position.
			final int cpos = (itemperrow*position)+i;
			
			if(items.get(i).isEqual("SEL_YN", "Y"))
			{
				tvOrd[i].setVisibility(View.VISIBLE);
				ivButton[i].setVisibility(View.GONE);
				tvOrd[i].setText(items.get(i).getAsString("ORD"));
			}
			else
			{
				tvOrd[i].setVisibility(View.GONE);
				ivButton[i].setVisibility(View.VISIBLE);
			}
			
			layImg[i].setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {

					SkyEvent event = new SkyEvent(container,v,cpos);

					if(osl!=null)
					{
						osl.OnSkyEvent(event);
					}
					return;
				}
			});
		}
		return view;
	}

	public View getRpView(int position) {
		return null;
	}
}
