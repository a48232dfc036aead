package dvns.milan.scanning.data;

/**
 * Whether the pages received for a note form are complete: one copy of each page is Valid.
 */
public enum ScannableNoteUnitStatus {
	/**
	 * Each page from 1 to the page count received exactly once.
	 */
	Valid,
	MissingPages,
	DuplicatePages
}
