package com.scwang.smartrefresh.layout.proxy;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.h;
import com.scwang.smartrefresh.layout.a.i;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class c_2 extends d implements
        g,InvocationHandler {

    private Method c;
    private Method d;
    private Method e;
    private i b;

    public c_2(View view) {
        super(view);
    }

    @Override
    public void a(@NonNull i kernel,int height,int extendHeight) {
        if (a instanceof h) {
            i proxy = (i) Proxy.newProxyInstance(
                    i.class.getClassLoader(),
                    new Class[]{i.class}, this);
            // 在设置 kernel 之前先调用一次，记录下需要转发的三个方法
            proxy.b(0);
            proxy.d();
            proxy.b(false);
            b = kernel;
            ((h)a).a(proxy,height,extendHeight);
        } else {
            ViewGroup.LayoutParams lp = a.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.c_2) {
                kernel.a(((SmartRefreshLayout.c_2)lp).a);
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object result = null;
        if (b != null) {
            if (method.equals(c)) {
                b.a((Integer)args[0]);
            } else if (method.equals(d)) {
                b.c();
            } else if (method.equals(e)) {
                b.a((Boolean)args[0]);
            } else {
                result = method.invoke(b, args);
            }
        }
        if (method.getReturnType().equals(i.class)) {
            if (b == null && i.class.equals(method.getDeclaringClass())) {
                if (c == null) {
                    c = method;
                } else if (d == null) {
                    d = method;
                } else if (e == null) {
                    e = method;
                }
            }
            return proxy;
        }
        return result;
    }
}
