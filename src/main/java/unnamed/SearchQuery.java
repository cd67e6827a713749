/*
 * Search criteria: free text plus an id, data object or label. containsWord tests the text against
 * content.
 */
package unnamed;

public final class SearchQuery {
	public Object data = null;
	public long id = -1;
	public String label = null;
	public String text = null;

	public SearchQuery(long id) {
		this.id = id;
	}

	public SearchQuery() {
	}

	/**
	 * setId and setData each clear the other criteria, so only one of id or data is set at a time.
	 */
	public final void setId(long id) {
		this.id = id;
		this.label = null;
		this.data = null;
	}

	public final void setData(Object data) {
		this.label = null;
		this.id = -1;
		this.data = data;
	}

	/**
	 * A query is empty when it is null, or when the text and label are empty, data is null and id
	 * is -1.
	 */
	public static boolean isEmpty(SearchQuery query) {
		if ((query != null) && (!StringUtil.isEmpty(query.text) || (query.data != null) || (query.id != -1) || !StringUtil.isEmpty(query.label)))
			return false;
		return true;
	}

	/**
	 * An empty query matches any content. With startWholeWord, a hit counts only at index 0, after
	 * a space, or when the search word starts with a space. For "cat" in "concat cats", the hit at
	 * 3 follows 'n' and is skipped, and the hit at 7 follows a space and matches.
	 */
	public static boolean containsWord(SearchQuery query, String content, boolean startWholeWord) {
		if (isEmpty(query))
			return true;
		int i = -1;
		String searchWord = query.text;

		do {
			i = StringUtil.indexOfIgnoreCase(content, searchWord, i + 1);
			if (i < 0)
				return false;// NOT FOUND
			if (i == 0)
				return true;// FOUND
			else if (!startWholeWord || searchWord.startsWith(" ") || content.charAt(i - 1) == ' ')
				return true;// FOUND
		} while (i >= 0);
		return false;// NOT FOUND
	}

}
