// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.SearchEnterListener: listener of the enter key in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
