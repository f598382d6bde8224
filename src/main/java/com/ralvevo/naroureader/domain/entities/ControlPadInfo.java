/*
 * Immutable holder for one control pad entry: its X and Y coordinates, the viewer action set it
 * triggers and its alpha, all fixed when the object is constructed.
 */
package com.ralvevo.naroureader.domain.entities;

import com.ralvevo.naroureader.ViewerActionButtonActions;

/**
 * 操作パネル情報を格納するデータクラス
 */
public class ControlPadInfo {
    /** X座標 */
    final public int    x;
    /** Y座標 */
    final public int    y;
    /** 実行するアクション */
    final public ViewerActionButtonActions  actions;
    /** 透明度 */
    final public int alpha;

    public ControlPadInfo(final int x, final int y, final ViewerActionButtonActions actions, final int alpha) {
        this.x = x;
        this.y = y;
        this.actions = actions;
        this.alpha = alpha;
    }
}
