/* Stand-in for the C++ runtime that TPRenderManager loads; the native stand-in needs none of it. */
