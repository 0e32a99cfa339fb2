package com.dalratix.jp.dataviewer;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One tutorial page: the picture and the text of its 0-based position.
 */
public class TutorialContentsFragment extends Fragment
{
	private static final String ARG_POSITION = "position";

	public static TutorialContentsFragment newInstance(int position)
	{
		TutorialContentsFragment fragment = new TutorialContentsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_tutorial_contents, container, false);
		int position = getArguments().getInt(ARG_POSITION);

		TypedArray images = getResources().obtainTypedArray(R.array.tutorial_images);
		((ImageView) view.findViewById(R.id.tutorialImage)).setImageDrawable(images.getDrawable(position));
		images.recycle();
		((TextView) view.findViewById(R.id.tutorialText)).setText(getResources().getStringArray(R.array.tutorial_texts)[position]);
		return view;
	}
}
