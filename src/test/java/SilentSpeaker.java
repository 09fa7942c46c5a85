/*
 * Supplies a Java Sound mixer provider whose single mixer hands out fake SourceDataLines built
 * with dynamic proxies. getMixerInfo and getMixer expose the one mixer. The mixer's handler
 * answers the info, line and support queries itself and creates a new line on each getLine. Each
 * line's handler keeps its own format and open flag and, on write, sleeps for as long as the bytes
 * would take to play before reporting them all written. All other calls on either proxy fall to
 * answer, which gives identity-based equality and zero, false, empty or null defaults.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The host's part: the phone's speaker, for test machines that have no sound device. Java's MIDI
 * synthesizer, which MicroEmulator's player drives, writes its sound to this line, which takes it
 * at the pace of real time and plays nothing.
 */
public final class SilentSpeaker extends MixerProvider
{
    /**
     * An anonymous subclass is used because the Mixer.Info constructor is protected; the braces
     * create it.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent speaker", "tests", "no sound device", "1") {};
    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(SilentSpeaker.class.getClassLoader(),
            new Class<?>[] {Mixer.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    String name = method.getName();
                    if (name.equals("getMixerInfo"))
                        return INFO;
                    if (name.equals("getSourceLineInfo"))
                        return new Line.Info[] {new Line.Info(SourceDataLine.class)};
                    if (name.equals("isLineSupported"))
                        return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                    if (name.equals("getLine"))
                        return line();
                    return answer(method, proxy, args);
                }
            });

    /**
     * Exactly one mixer is offered, and getMixer matches it by identity, so any other Info, even
     * an equal one, gets null.
     */
    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        return info == INFO ? MIXER : null;
    }

    private static SourceDataLine line()
    {
        // One-element arrays let the anonymous handler change the format and open state that it
        // captured as final locals. The default format is 16-bit signed stereo at 44100 Hz,
        // little-endian, so 4 bytes per frame.
        final AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        final boolean[] open = {false};
        return (SourceDataLine) Proxy.newProxyInstance(SilentSpeaker.class.getClassLoader(),
                new Class<?>[] {SourceDataLine.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                    {
                        String name = method.getName();
                        if (name.equals("open"))
                        {
                            // An open without arguments keeps the format set by an earlier open,
                            // or the default.
                            if (args != null && args.length > 0)
                                format[0] = (AudioFormat) args[0];
                            open[0] = true;
                            return null;
                        }
                        // close has no return value, so after clearing the flag it falls through
                        // to answer, which gives null.
                        if (name.equals("close"))
                            open[0] = false;
                        if (name.equals("isOpen"))
                            return open[0];
                        if (name.equals("getFormat"))
                            return format[0];
                        // Both the buffer size and the free space report 44100 bytes, so a writer
                        // never sees the line as full.
                        if (name.equals("getBufferSize") || name.equals("available"))
                            return 44100;
                        if (name.equals("getLineInfo"))
                            return new Line.Info(SourceDataLine.class);
                        if (name.equals("write"))
                        {
                            // The sleep time in milliseconds is 1000 × bytes ÷ frame size ÷ frame
                            // rate. For example, 17640 bytes at 4 bytes per frame and 44100 frames
                            // per second is 4410 frames, which gives 100 ms. The minimum of 1 ms
                            // keeps very small writes from returning at once.
                            int length = (Integer) args[2];
                            Thread.sleep(Math.max(1, (long) (1000L * length / format[0].getFrameSize() / format[0].getFrameRate())));
                            return length;
                        }
                        return answer(method, proxy, args);
                    }
                });
    }

    /**
     * Handles equals, hashCode and toString by proxy identity. For other methods it returns the
     * zero value of boolean, int, long and float returns, an empty array for array returns, and
     * null for anything else, including void.
     */
    private static Object answer(Method method, Object proxy, Object[] args)
    {
        String name = method.getName();
        if (name.equals("equals"))
            return proxy == args[0];
        if (name.equals("hashCode"))
            return System.identityHashCode(proxy);
        if (name.equals("toString"))
            return "silent speaker";
        Class<?> type = method.getReturnType();
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == long.class)
            return 0L;
        if (type == float.class)
            return 0f;
        if (type.isArray())
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
