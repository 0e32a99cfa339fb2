package com.dalratix.jp.dataviewer.model;

import java.util.List;

/**
 * セクション毎のリスト表示対応するデータクラス
 *
 */
public class SectionListData {

	private boolean isShowSectionHeader;
	private String mSectionHeaderText;
	private List<FileListData> mSectionContentList;


	/**
	 * セクション毎のリスト表示対応するデータクラスのコンストラクタ
	 *
	 * @param isShowSectionHeader Whether to show section header or not
	 * @param SectionHeaderText Section header text
	 * @param SectionContentList Section based file list
	 */
	public SectionListData(boolean isShowSectionHeader, String SectionHeaderText, List<FileListData> SectionContentList) {
		// The list is stored as passed, not copied, so later changes the caller makes to it show
		// up through getSectionContentList.
		this.isShowSectionHeader = isShowSectionHeader;
		this.mSectionHeaderText = SectionHeaderText;
		this.mSectionContentList = SectionContentList;
	}

	/**
	 * Gets the status of whether to show section header or not.
	 *
	 * @return True if the section header is to be shown. Otherwise returns false.
	 */
	public boolean isShowSectionHeader() {
		return isShowSectionHeader;
	}

	/**
	 * Gets the section header text.
	 *
	 * @return Section header text
	 */
	public String getSectionHeaderText() {
		return mSectionHeaderText;
	}


	/**
	 * Gets the list of files for the section.
	 *
	 * @return The list of files
	 */
	public List<FileListData> getSectionContentList() {
		// Returns the same list object held here, so callers can change this section's contents
		// through it.
		return mSectionContentList;
	}
}
