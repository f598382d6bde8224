/*
 * Package-private ArrayList of FilterSubBean that the grouped and read-state filters extend.
 */
package com.ralvevo.naroureader.filters;

import com.ralvevo.naroureader.beans.FilterSubBean;

import java.util.ArrayList;

class BaseFilterSub extends ArrayList<FilterSubBean> {
}
