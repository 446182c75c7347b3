/*
 * Checks the EmulatorCore facade against the cores it loads, reading the text state each core's
 * saveState writes to see what the core received. select switches the system through CoreSettings
 * and runs init, close and prepare in that order before any ROM is loaded. The tests cover every
 * configured system, a core library reported as not loaded, running frames and restoring a state
 * with a cheat, and touch input from RenderCallback reaching the core's key and analog values.
 */
package com.multi.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import com.cyderel.retrobox.emu.core.EmuGBA;
import com.multi.emulator.checks.CoreSettings;
import com.multi.emulator.checks.ScreenLayoutStore;
import com.multi.emulator.emu.RenderCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private CoreSettings select(String system) {
        CoreSettings settings = new CoreSettings(context);
        settings.setCoreName(system);
        // init must report success for the chosen system before the core is reset by close and
        // prepare.
        assertTrue(EmulatorCore.init(context));
        EmulatorCore.close();
        EmulatorCore.prepare();
        return settings;
    }

    /** What the selected core holds, as its saveState writes it. */
    private String coreState() throws Exception {
        // The same file is rewritten on each call, so each read shows the core's current values.
        File state = new File(tmp.getRoot(), "probe.state");
        EmulatorCore.saveState(state.getPath());
        return new String(Files.readAllBytes(state.toPath()));
    }

    /** The facade drives the core of the selected system, and does nothing for a call that core lacks. */
    @Test
    public void facadeDrivesTheSelectedSystemsCore() throws Exception {
        File rom = tmp.newFile("game.bin");
        Files.write(rom.toPath(), new byte[]{1, 2, 3});
        // Every system named by CoreSettings runs through the same steps, so a newly listed core
        // is checked too.
        for (String system : new CoreSettings(context).getCoreNames()) {
            CoreSettings settings = select(system);
            assertTrue(EmulatorCore.loadRom(rom.getPath()));
            EmulatorCore.setAnalogInput(0, 10, 20, 30, 40);
            EmulatorCore.renderSubScreen(ByteBuffer.allocateDirect(2));
            String state = coreState();
            assertTrue(state, state.startsWith("system " + system + "\nrom " + rom.getPath() + "\n"));
            // The analog line appears only for systems with an analog stick, plus NDS; the other
            // cores do not record setAnalogInput.
            assertEquals(system, settings.hasAnalogStick() || system.equals("NDS"), state.contains("analog 0 10 20 30 40"));
            assertEquals(1, EmulatorCore.getDiskCount());
            // Every system reports one disk for a single file, and only PSX accepts a disk swap.
            assertEquals(system.equals("PSX"), EmulatorCore.swapDisk(rom.getPath(), 0));
        }
        // a device without the core's library: init says so and every call returns its default
        EmuGBA.loaded = false;
        try {
            new CoreSettings(context).setCoreName("GBA");
            assertFalse(EmulatorCore.init(context));
            assertFalse(EmulatorCore.loadRom(rom.getPath()));
            // The defaults when the core is unavailable: a frame time of -1.0 and an empty hash.
            assertEquals(-1.0, EmulatorCore.getFrameTime(), 0);
            assertEquals("", EmulatorCore.computeHash(rom));
        } finally {
            EmuGBA.loaded = true;
        }
    }

    /** A ROM made here runs frames; a state keeps the frame, keys and cheat and brings them back. */
    @Test
    public void loadedCoreRunsSavesAndLoadsAStateWithACheat() throws Exception {
        File rom = tmp.newFile("game.iso");
        Files.write(rom.toPath(), new byte[]{5, 6, 7, 8});
        select("PSP");
        assertTrue(EmulatorCore.loadRom(rom.getPath()));
        // Two bytes per pixel of the core's frame buffer.
        ByteBuffer pixels = ByteBuffer.allocateDirect(EmulatorCore.getBufferWidth() * EmulatorCore.getBufferHeight() * 2);
        short[] sound = new short[EmulatorCore.getSoundSampleCount()];
        for (int i = 0; i < 3; i++) {
            assertTrue(EmulatorCore.runFrame(pixels, sound));
        }
        EmulatorCore.setKeyState(0, 5);
        assertEquals("", EmulatorCore.sanitizeLine("no code"));
        // sanitizeLine trims a code and returns an empty string for text that is not a code.
        String code = EmulatorCore.sanitizeLine("  _L 0x20123456 0x00000063 ");
        assertEquals("_L 0x20123456 0x00000063", code);
        EmulatorCore.addCheat(code);
        File state = tmp.newFile("game.state");
        EmulatorCore.saveState(state.getPath());
        String saved = new String(Files.readAllBytes(state.toPath()));
        // Three frames were run, and keys value 5 was set on port 0, with the other three ports
        // still 0.
        assertTrue(saved, saved.contains("frame 3\nkeys 5 0 0 0\n") && saved.contains("\ncheat " + code + "\n"));

        // Frame 4 runs and the keys are cleared, then the state saved at frame 3 is loaded. One
        // more frame gives frame 4 with keys 5 again, so loading replaced both the counter and the
        // keys.
        EmulatorCore.runFrame(pixels, sound);
        EmulatorCore.setKeyState(0, 0);
        EmulatorCore.loadState(state.getPath());
        EmulatorCore.runFrame(pixels, sound);
        assertTrue(coreState().contains("frame 4\nkeys 5 0 0 0\n"));
    }

    /** A touch on a button's place on the pad sets its bit in the core; a touch on the stick moves the analog values. */
    @Test
    public void touchOnThePadReachesTheCore() throws Exception {
        select("PSP");
        ScreenLayoutStore layouts = new ScreenLayoutStore(context);
        // B's box runs from 400,100 to 500,200 and the left stick's from 100,400 to 300,600, both
        // in portrait.
        layouts.saveLayout(ScreenLayoutStore.InputKey.INPUT_B, ScreenLayoutStore.Orientation.PORTRAIT, 1, 400, 100, 500, 200);
        layouts.saveLayout(ScreenLayoutStore.InputKey.INPUT_ANALOG_STICK_L, ScreenLayoutStore.Orientation.PORTRAIT, 1, 100, 400, 300, 600);
        RenderCallback pad = new RenderCallback(context, 1f);
        // A portrait surface, so the portrait layouts apply.
        pad.onSurfaceSizeChanged(1080, 1920);

        // 450,150 lies inside B's box, which the core shows as keys value 2, while every analog
        // value stays at the centre, 127.
        pad.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 450, 150, 0));
        pad.sendInput(0);
        String state = coreState();
        assertTrue(state, state.contains("keys 2 0 0 0\nanalog 0 127 127 127 127\n"));

        pad.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 150, 0));
        // B is released first. 250,500 is 50 right of the stick centre at 200,500, half its 100
        // reach, so the first analog value moves from 127 to 191, up by 64.
        pad.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 500, 0));
        pad.sendInput(0);
        state = coreState();
        assertTrue(state, state.contains("keys 0 0 0 0\nanalog 0 191 127 127 127\n"));
    }
}
