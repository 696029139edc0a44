/*
 * Callback that receives the adapter position of a tapped row.
 */
package cn.com.zenvifen.nsh.adapter;

public interface ItemClickListener {
    void onClick(int position);
}
