package com.dalratix.jp.dataviewer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ユーザーに対応するデータクラス
 *
 */
public class UserData implements Serializable{
	/**
	 * Changing this value makes data serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	//Keys
	private static final String TAG_SSID    = "SSID";
	private static final String TAG_NAME    = "Name";
	private static final String TAG_COMMENT = "Comment";
	private static final String TAG_IMAGE   = "Image";
	
	private String ssid;
	private String name;
	private String imageUri;
	private String comment;
	
	/**
	 * データなしの状態に対応したコンストラクタ
	 */
	public UserData() {
		// imageUri starts null while the other fields start as "". isDefaultImg treats both null
		// and "" as the default image.
		this.ssid = "";
		this.name = "";
		this.imageUri = null;
		this.comment = "";
	}
	
	/**
	 * ユーザーデータに対応したコンストラクタ
	 * @param ssid SSID
	 * @param name User name
	 * @param imageUri URI of the image
	 * @param comment Comment corresponding to the user
	 */
	public UserData(String ssid, String name, String imageUri, String comment) {
		this.ssid = ssid;
		this.name = name;
		this.imageUri = imageUri;
		this.comment = comment;
	}
	
	/**
	 * SSIDの取得.
	 * @return SSID
	 */
	public String getSsid(){
		return ssid;
	}
	
	/**
	 * SSIDの設定.
	 * @param ssid SSID
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * ユーザー名の取得.
	 * @return ユーザー名を返却
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * ユーザー名の設定.
	 * @param name User name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * ユーザー画像URIの取得.
	 * @return 画像URIを返却
	 */
	public String getImageUri(){
		return imageUri;
	}
	
	/**
	 * ユーザー画像URIの設定.
	 * @param imageUri 画像URI 
	 */
	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}
	
	/**
	 * コメントの取得.
	 * @return コメント文字列を返却
	 */
	public String getComment(){
		return comment;
	}
	
	/**
	 * コメントの設定.
	 * @param comment ユーザコメント
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * デフォルト画像の使用状況を取得.
	 * @return デフォルト画像が使用されている場合はtrueを返却。
	 */
	public boolean isDefaultImg(){
		if (imageUri == null || "".equals(imageUri)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * オブジェクトの差分を取得.
	 * @param obj ユーザーデータ
	 * @return List of differences
	 */
	public List<String> getDiffObjList(UserData obj){
		List<String> diffList = new ArrayList<String>();
		//SSID
		if(null != this.getSsid() && null != obj.getSsid()){
			if (!this.getSsid().equals(obj.getSsid())) {
				diffList.add(TAG_SSID);
			}
		}
		//Name
		if(null != this.getName() && null != obj.getName()){
			if (!this.getName().equals(obj.getName())) {
				diffList.add(TAG_NAME);
			}
		}
		//Image
		if(null != this.imageUri && null != obj.imageUri){
			// When both URIs are non-null they are compared as text, so "" against a URI is a
			// difference.
			if (!this.getImageUri().equals(obj.getImageUri())) {
				diffList.add(TAG_IMAGE);
			}
		}else{
			// When one or both URIs are null, a difference is reported only if exactly one side is
			// default; null against "" gives no entry.
			if (this.isDefaultImg() != obj.isDefaultImg()) {
				diffList.add(TAG_IMAGE);
			}
		}
		//Comment
		if(null != this.getComment() && null != obj.getComment()){
			if (!this.getComment().equals(obj.getComment())) {
				diffList.add(TAG_COMMENT);
			}
		}
		return diffList;
	}
}
