package com.briletec.runner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.widget.TextView;

import dalvik.system.DexClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class MainActivity extends Activity {
    private String pluginPath;

    private AssetManager pluginAssets;
    private Resources pluginResources;

    /**
     * Swaps the class loader that this package's LoadedApk hands to the framework, so activities
     * named in intents resolve from the plugin dex. Any failure is only printed.
     */
    private void injectClassLoader(DexClassLoader loader) {
        try {
            Class<?> mainThreadClass = Class.forName("android.app.ActivityThread");
            Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");

            Object mainThread;
            {
                Method method = mainThreadClass.getMethod("currentActivityThread");
                mainThread = method.invoke(null);
            }

            Map<String, WeakReference<?>> mPackages;
            {
                Field field = mainThreadClass.getDeclaredField("mPackages");
                field.setAccessible(true);
                mPackages = (Map<String, WeakReference<?>>) field.get(mainThread);
            }

            // Keyed by package name. A missing entry or a cleared weak reference makes the set
            // below throw, which the outer catch swallows.
            WeakReference<?> reference = mPackages.get(getPackageName());
            {
                Field field = loadedApkClass.getDeclaredField("mClassLoader");
                field.setAccessible(true);
                field.set(reference.get(), loader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    protected void loadPluginAssets() {
        try {
            // 实例化一个 AssetManager
            AssetManager assets = AssetManager.class.newInstance();
            // 操作插件资源
            {
                final Class aClass = assets.getClass();
                Class[] argsType = new Class[1];
                try {
                    argsType[0] = Class.forName("java.lang.String");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                Method addAssetPath = aClass.getMethod("addAssetPath", argsType);
                addAssetPath.invoke(assets, pluginPath);
            }
            this.pluginAssets = assets;
            // Reuses the host display metrics and configuration so plugin resources match the
            // current screen.
            pluginResources = new Resources(pluginAssets, super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration());
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AssetManager getAssets() {
        // Host assets are returned until loadPluginAssets succeeds. Failure leaves both plugin
        // fields null.
        return pluginAssets == null ? super.getAssets() : pluginAssets;
    }

    @Override
    public Resources getResources() {
        return pluginResources == null ? super.getResources() : pluginResources;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 结束进程
        Process.killProcess(Process.myPid());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText("点击返回键返回");
        setContentView(view);

        pluginPath = getIntent().getStringExtra("path");
        //1 创建加载器
        DexClassLoader loader = new DexClassLoader(pluginPath, getCodeCacheDir().getPath(), null,
                getClassLoader());
        Class cls;
        try {
            // If the class is missing, injection, resource loading and the start are all skipped.
            cls = loader.loadClass("com.briletec.core.android.S5dActivity");

            // 注入类加载器
            injectClassLoader(loader);

            // 加载插件资源
            loadPluginAssets();

            Intent intent = new Intent(this, cls);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
