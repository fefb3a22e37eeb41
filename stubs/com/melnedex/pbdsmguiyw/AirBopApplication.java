package com.melnedex.pbdsmguiyw;

/**
 * Stand-in for the push-messaging SDK's Application class, which no registry serves.
 * It registers for no push messages; the app's own start code runs on top of it.
 */
public class AirBopApplication extends android.app.Application {
}
