/*
 * Pairs a remote Comment with a collapsed/expanded flag for list display; it starts collapsed, and
 * each changeState call toggles it.
 */
package by.dalviria.dayaz.android.news;

import by.dalviria.dayaz.android.remote.beans.Comment;

public class ExpandableComment {

    private boolean isExpanded = false;
    private Comment comment;
    
    ExpandableComment(Comment comment) {
    	this.comment = comment;
        this.isExpanded = false;
    }
    
    void changeState() {
        this.isExpanded = !this.isExpanded;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

	public Comment getComment() {
		return comment;
	}
}
