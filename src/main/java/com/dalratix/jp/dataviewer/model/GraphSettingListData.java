/*
 * Row model for a graph settings list. The first constructor builds an item row with two texts, a
 * checked state, a list-mode flag and an id. The second builds a header or plain row with only the
 * first text, no second text and an id of 0.
 */
package com.dalratix.jp.dataviewer.model;

public class GraphSettingListData {

        private boolean isCheckedList;
		private String firstText;
		private String secondText;
		private boolean isChecked;
		private boolean isHeader;
		private int id;

		public GraphSettingListData(boolean isCheckedList, String one, String two, boolean isChecked, int id) {
			super();

			this.isCheckedList = isCheckedList;
			this.firstText = one;
			this.secondText = two;
			this.isChecked = isChecked;
			// Item rows built by this constructor are never headers; setHeader can change that
			// later.
			this.isHeader = false;
			this.id = id;
		}

		public GraphSettingListData(String one, boolean isHeader) {
			super();

			// Header rows start unchecked with a null second text, and id keeps Java's default of
			// 0.
			this.isCheckedList = false;
			this.firstText = one;
			this.secondText = null;
			this.isChecked = false;
			this.isHeader = isHeader;
		}

		/**
		 * Despite the parameter name, this sets the list-mode flag, not the checked state held by
		 * setChecked.
		 */
		public void setCheckedList(boolean isChecked){
			this.isCheckedList = isChecked;
		}
		public boolean isCheckedList() {
			return isCheckedList;
		}

		public void setFirstText(String text1) {
			this.firstText = text1;
		}

		public String getFirstText() {
			return firstText;
		}

		public void setSecondText(String text2) {
			this.secondText = text2;
		}

		public String getSecondText() {
			return secondText;
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}

		public boolean isChecked() {
			return isChecked;
		}

		public boolean isHeader() {
			return isHeader;
		}

		public void setHeader(boolean isHeader) {
			this.isHeader = isHeader;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
}
