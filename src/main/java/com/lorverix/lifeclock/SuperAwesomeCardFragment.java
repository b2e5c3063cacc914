/*
 * Shows one tab of schedule tiles in a grid, chosen by the position argument: health office,
 * sport, my care or medicine. onCreate fills the shared datas list from DataHelper by tab title.
 * On first use it seeds and saves the built-in items, and loadData then appends a trailing "add
 * new" tile that it does not save. A tap starts an editor activity for a result: the last tile
 * starts an add and any other tile starts an edit. onActivityResult then inserts or renames items
 * in datas and in the store. A long press deletes an item after a confirmation dialog, and
 * GirdAdapter reads datas directly, so list changes are followed by notifyDataSetChanged to
 * redraw.
 */
package com.lorverix.lifeclock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.Resource;
import com.lorverix.lifeclock.entity.Schedule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SuperAwesomeCardFragment extends Fragment{
	/**
	 * Bundle key for the tab index; onCreate handles the values 0 to 3.
	 */
	public static final String ARG_POSITION = "position";
	/**
	 * Each tab has a pair of codes: an odd one for add and the following even one for edit. They
	 * serve as startActivityForResult request codes and also as the result codes that
	 * onActivityResult switches on.
	 */
	public static final int ADD_HEALTHOFFICE_REQCODE = 1;
	public static final int EDIT_HEALTHOFFICE_REQCODE = 2;
	public static final int ADD_SPORTS_REQCODE = 3;
	public static final int EDIT_SPORTS_REQCODE = 4;
	public static final int ADD_MYCARE_REQCODE = 5;
	public static final int EDIT_MYCARE_REQCODE = 6;
	public static final int ADD_MEDICINE_REQCODE = 7;
	public static final int EDIT_MEDICINE_REQCODE = 8;
	
	private LayoutInflater inflater;
	private int index;
	/**
	 * Tiles of the current tab in grid order. The click and long-click handlers treat the last
	 * element as the "add new" tile.
	 */
	private List<Schedule> datas;
	private GridView mGridView;
	private GirdAdapter gridAdapter;
	private DataHelper helper;
	
	/**
	 * The tab index travels in the arguments bundle, which Android restores when it recreates the
	 * fragment, so onCreate reads it from there.
	 */
	public static SuperAwesomeCardFragment newInstance(int position) {
		SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(getActivity());
		// Any index outside 0 to 3 loads nothing, so datas stays empty and the grid has no "add
		// new" tile either.
		index = getArguments().getInt(ARG_POSITION);
		datas = new ArrayList<Schedule>();
		// helper must exist before the switch below, because loadData queries and saves through
		// it.
		helper = new DataHelper(getActivity());
		
		switch(index){
		case 0:
			loadData(getString(R.string.health_office), Resource.healthOfficeIcons, Resource.healthOfficeItems);
			break;
		case 1:
			loadData(getString(R.string.sport), Resource.SPORTS_ICONS, Resource.SPORTS_ITEMS);
			break;
		case 2:
			loadData(getString(R.string.mycare), Resource.MYCARE_ICONS, Resource.MYCARE_ITEMS);
			break;
		case 3:
			loadData(getString(R.string.medicine), Resource.MEDICINE_ICONS, Resource.MEDICINE_ITEMS);
			break;
		default:
			break;
		}
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.girdview_view1, null);
        mGridView = (GridView) v.findViewById(R.id.gridview);
        gridAdapter = new GirdAdapter(index);
        mGridView.setAdapter(gridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				switch(index){
				case 0:{
					Intent intent = new Intent(getActivity(), HealthOffice.class);
					// The editor gets the item's stored number; the last tile is the "add new" one
					// and any other one edits an existing schedule.
					intent.putExtra("position", datas.get(position).getPosition());
					// the last grid item is the "add new" entry
					if(position == datas.size() - 1)
						startActivityForResult(intent, ADD_HEALTHOFFICE_REQCODE);
					else{
						// Only edit intents carry this action and the itemName extra; add intents
						// carry neither.
						intent.setAction("com.lorverix.clock");
						intent.putExtra("itemName", datas.get(position).getContent());
						startActivityForResult(intent, EDIT_HEALTHOFFICE_REQCODE);
					}
					break;
				}
				case 1:{
					Intent intent = new Intent(getActivity(), SportsActivity.class);
					intent.putExtra("position", datas.get(position).getPosition());
					// On the sport tab the "add new" tile opens WheelActivity with a fresh intent
					// instead, so the position extra set above is dropped. WheelActivity returns
					// the picked sport name as "content".
					if(position == datas.size() - 1){
						intent = new Intent(getActivity(), WheelActivity.class);
						startActivityForResult(intent, ADD_SPORTS_REQCODE);
					}
					else{
						intent.setAction("com.lorverix.clock");
						intent.putExtra("itemName", datas.get(position).getContent());
						startActivityForResult(intent, EDIT_SPORTS_REQCODE);
					}
					
				
					break;
				}
				case 2:{
					Intent intent = new Intent(getActivity(), MyCareActivity.class);
					intent.putExtra("position", datas.get(position).getPosition());
					if(position == datas.size() - 1){
						startActivityForResult(intent, ADD_MYCARE_REQCODE);
					}
					else{
						intent.setAction("com.lorverix.clock");
						intent.putExtra("itemName", datas.get(position).getContent());
						startActivityForResult(intent, EDIT_MYCARE_REQCODE);
					}
					break;
				}
				case 3:{
					Intent intent = new Intent(getActivity(), MedicineActivity.class);
					intent.putExtra("position", datas.get(position).getPosition());
					if(position == datas.size() - 1){
						startActivityForResult(intent, ADD_MEDICINE_REQCODE);
					}
					else{
						intent.putExtra("itemName", datas.get(position).getContent());
						intent.setAction("com.lorverix.clock");
						startActivityForResult(intent, EDIT_MEDICINE_REQCODE);
					}
					break;
				}
				default:
					break;
				}
			}
		});
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	 
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view,
    				final int position, long id) {
    			// A long press on the "add new" tile does nothing, but returning true consumes it,
    			// so no click follows.
    			if(position != datas.size() -1){
					new AlertDialog.Builder(getActivity())
		 			.setTitle(R.string.app_name)
		 			.setMessage(R.string.sure_to_del)
		 			.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
		 				// For example, on the sport tab positions 0 and 1 are refused, so position
		 				// 2 is the first one that can be deleted.
		 				public void onClick(DialogInterface dialog, int which) {
		 					// the built-in items of each tab cannot be deleted
		 					if((index == 0 && position < 5) || (index == 1 && position < 2) || (index == 2 && position < 9) || (index == 3 && position < 3))
		 						Toast.makeText(getActivity(), R.string.del_alert, Toast.LENGTH_SHORT).show();
		 					else{
		 						// The store rows are matched by the title and content pair, not by
		 						// position.
		 						helper.deleteSchedule(datas.get(position).getTitle(),datas.get(position).getContent());
			 					helper.deleteClockAndAlarm(datas.get(position).getTitle(), datas.get(position).getContent());
			 					gridAdapter.notifyDataSetChanged();
			 					datas.remove(position);
		 					}
		 				}
		 			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {
		 					dialog.dismiss();
		 				}
		 			}).show();
    			}
    			return true;
    		}
    	});
        return v;
	}
	
	/**
	 * Uses the stored schedules for title when any exist, and the returned list becomes datas
	 * itself. Otherwise it makes one item per initPics entry, takes the text from initContents at
	 * the same index (so that array must be at least as long), numbers the items 0 to n-1 and
	 * saves each one. Either way the "add new" tile is appended afterwards.
	 */
	private void loadData(String title, int[] initPics, int[] initContents) {
		List<Schedule> officeSchedules = helper.findScheduleFromTitle(title);
		if(officeSchedules.size() > 0)
			datas = officeSchedules;
		else{
			for(int i=0; i<initPics.length; i++){
				Schedule schedule = new Schedule();
				schedule.setContent(getString(initContents[i]));
				schedule.setPicRes(drawbleTransToByte(initPics[i]));
				schedule.setPosition(i);
				schedule.setTitle(title);
				datas.add(schedule);
				helper.saveSchedule(schedule);
			}
		}
		Schedule schedule = new Schedule();
		schedule.setContent(getString(R.string.add_new_project));
		schedule.setPicRes(drawbleTransToByte(R.drawable.add_clock));
		// Its position is the next number no real item holds, e.g. 5 seeded items put it at position 5.
		int next = 0;
		for (Schedule item : datas)
			next = Math.max(next, item.getPosition() + 1);
		schedule.setPosition(next);
		schedule.setTitle(title);
		datas.add(schedule);
	}
	
	/**
	 * Only works for bitmap drawables; any other drawable type fails the cast. The PNG encoding is
	 * lossless, so the quality value 100 has no effect.
	 */
	private byte[] drawbleTransToByte(int resId) {
		Drawable drawble = getResources().getDrawable(resId);
		BitmapDrawable bd = (BitmapDrawable)drawble;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}
	
	/**
	 * decodeByteArray returns null for bytes it cannot decode, which leaves the drawable without a
	 * bitmap.
	 */
	private Drawable byteTransToDrawble(byte[] image){
		Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
		return new BitmapDrawable(getResources(), bm);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("sa", "rescode" + resultCode);
		// The switch reads the result code, not the request code, so each editor has to return the
		// matching constant as its result; WheelActivity returns ADD_SPORTS_REQCODE. A result of
		// 0, which is RESULT_CANCELED, matches no case.
		switch(resultCode){
		case ADD_HEALTHOFFICE_REQCODE:
			addGridItem(data.getStringExtra("content"), getString(R.string.health_office));
			break;
		case EDIT_HEALTHOFFICE_REQCODE:
			// A missing "position" extra defaults to 0, which renames the item stored as number 0.
			setGridItem(Resource.healthOfficeIcons, data.getIntExtra("position", 0), data.getStringExtra("content"), getString(R.string.health_office));
			break;
		case ADD_SPORTS_REQCODE:
			// The content must match exactly for the duplicate case, which shows a toast and adds
			// nothing. The "add new" tile's text is compared as well.
			for(Schedule schedule : datas){
				if(schedule.getContent().equals(data.getStringExtra("content"))){
					Toast.makeText(getActivity(), "该项目已经添加", Toast.LENGTH_LONG).show();
					return;
				}
			}
			addGridItem(data.getStringExtra("content"), getString(R.string.sport));
			break;
		case EDIT_SPORTS_REQCODE:
			setGridItem(Resource.SPORTS_ICONS, data.getIntExtra("position", 0), data.getStringExtra("content"), getString(R.string.sport));
			break;
		case ADD_MYCARE_REQCODE:
			addGridItem(data.getStringExtra("content"), getString(R.string.mycare));
			break;
		case EDIT_MYCARE_REQCODE:
			setGridItem(Resource.MYCARE_ICONS, data.getIntExtra("position", 0), data.getStringExtra("content"), getString(R.string.mycare));
			break;
		case ADD_MEDICINE_REQCODE:
			addGridItem(data.getStringExtra("content"), getString(R.string.medicine));
			break;
		case EDIT_MEDICINE_REQCODE:
			setGridItem(Resource.MEDICINE_ICONS, data.getIntExtra("position", 0), data.getStringExtra("content"), getString(R.string.medicine));
			break;
		default: 
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Reads the fragment's datas and inflater. Its own index only chooses the tile backgrounds.
	 */
	class GirdAdapter extends BaseAdapter{
        private int index;
        
        public GirdAdapter(int index) {
		        this.index = index;
		 }
        
		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Schedule getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids equal list indexes, so they shift whenever an item is inserted or removed.
			return position;
		}
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view already holds its ViewHolder in its tag, which saves repeating the
			// findViewById lookups.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.gridview_item, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_iv);
				holder.tv = (TextView) convertView.findViewById(R.id.grid_tv);
				holder.itemLl = (LinearLayout) convertView.findViewById(R.id.grid1);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Schedule schedule = getItem(position);
			// The icon is decoded from the stored PNG bytes each time a tile is bound.
			holder.iv.setBackgroundDrawable(byteTransToDrawble(schedule.getPicRes()));
			holder.tv.setText(schedule.getContent());
			
			switch(index){
			case 0:
				loadData(getString(R.string.health_office), Resource.healthOfficeIcons, Resource.healthOfficeItems);
				// The backgrounds alternate: even positions 0, 2, 4 get the dual drawable and odd
				// positions get the singular one.
				if (position % 2 == 0) {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_health_dual));
	 			} else {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_health_singular));
	 			}
				break;
			case 1:
				loadData(getString(R.string.sport), Resource.SPORTS_ICONS, Resource.SPORTS_ITEMS);
				if (position % 2 == 0) {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_sport_dual));
	 			} else {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_sport_singular));
	 			}
				break;
			case 2:
				loadData(getString(R.string.mycare), Resource.MYCARE_ICONS, Resource.MYCARE_ITEMS);
				if (position % 2 == 0) {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_mycare_dual));
	 			} else {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_mycare_singular));
	 			}
				break;
			case 3:
				if (position % 2 == 0) {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_medicine_dual));
	 			} else {
	 				holder.itemLl.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_medicine_singular));
	 			}
				break;
			default:
				break;
				
			}
 			 
			return convertView;
		}
		
	}
	
	/**
	 * Inserts just before the "add new" tile so it stays last; it is stored under the number the
	 * "add new" tile handed its editor, and the tile moves on to the next one.
	 */
	private void addGridItem(String content, String title){
		Schedule schedule = new Schedule();
		schedule.setContent(content);
		schedule.setPicRes(drawbleTransToByte(R.drawable.mr));
		// For example, if the "add new" tile holds number 5, the new item takes 5 and the tile
		// moves on to 6.
		schedule.setPosition(datas.get(datas.size()-1).getPosition());
		datas.get(datas.size()-1).setPosition(schedule.getPosition() + 1);
		schedule.setTitle(title);
		// The item is saved before it goes into the list, and the "add new" tile stays unsaved.
		helper.saveSchedule(schedule);
		datas.add(datas.size()-1, schedule);
		gridAdapter.notifyDataSetChanged();
	}
	
	/**
	 * position is the item's stored number and, for a built-in item, its index in the tab's icon
	 * array; an item the user added keeps the icon addGridItem gave it. The saved icon comes from
	 * there, not the one shown.
	 */
	private void setGridItem(int[] project, int position, String content, String title){
		// For example, position 2 on the health office tab renames the item numbered 2 and saves
		// healthOfficeIcons[2]. A position of 7 on that tab falls past the end of the array and
		// saves mr instead.
		for (Schedule item : datas)
			if (item.getPosition() == position)
				item.setContent(content);
		gridAdapter.notifyDataSetChanged();
		Schedule schedule = new Schedule();
		schedule.setTitle(title);
		schedule.setContent(content);
		schedule.setPicRes(drawbleTransToByte(position < project.length ? project[position] : R.drawable.mr));
		schedule.setPosition(position);
		helper.updateSchedule(schedule);
	}
	
	/**
	 * Views cached for each tile and kept in the tile's tag by getView.
	 */
	class ViewHolder{
		private ImageView iv;
		private TextView tv;
		private LinearLayout itemLl;
	}
	
}
