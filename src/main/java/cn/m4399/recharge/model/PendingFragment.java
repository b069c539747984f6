/*
 * Pairs a BaseFragment with an integer id; the constructor stores both through the setters, and
 * either can be replaced later.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * 带 id 的 fragment。
 */
public final class PendingFragment {
    private int id;
    private BaseFragment fragment;

    public PendingFragment(BaseFragment f, int id) {
        setId(id);
        setFragment(f);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }
}
