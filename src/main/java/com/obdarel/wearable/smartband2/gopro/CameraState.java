/*
 * Holds one snapshot of the camera's mode, settings, option and busy bytes. It is built through a
 * staged builder whose step interfaces force the order create(mode), setSettings, setOption,
 * setBusy, build. The fields are package-private, so code in this package reads them directly.
 */
package com.obdarel.wearable.smartband2.gopro;

public final class CameraState {
    // camera mode; 0 to 2 are the accepted values
    byte mode;
    byte settings;
    byte option;
    // 1 while the camera is busy, 0 when free
    byte busy;
    
    private CameraState() {}
    
    public static SettingsStep create(byte mode) {
    	return new BuilderImpl(mode);
    }
    
    private static final class BuilderImpl implements BuildStep,BusyStep,SettingsStep,OptionStep {
    	private CameraState state = new CameraState();
		private BuilderImpl(byte mode) {
    		state.mode = mode;
		}
		
		@Override
		public OptionStep setSettings(byte settings) {
			state.settings = settings;
			return this;
		}

		@Override
		public BusyStep setOption(byte option) {
			state.option = option;
			return this;
		}

		@Override
		public BuildStep setBusy(byte busy) {
			state.busy = busy;
			return this;
		}

		@Override
		public CameraState build() {
			// Returns the builder's single instance, so calling build twice on one chain yields
			// the same object, while each create call starts a fresh one.
			return state;
		}
    }
    
    public interface SettingsStep {
    	OptionStep setSettings(byte settings);
    }
    
    public interface OptionStep {
    	BusyStep setOption(byte option);
    }
    
    public interface BusyStep {
    	BuildStep setBusy(byte busy);
    }
    
    public interface BuildStep {
    	CameraState build();
    }
}
