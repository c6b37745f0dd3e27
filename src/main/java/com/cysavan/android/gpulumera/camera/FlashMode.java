/*
 * Three flash settings, each overriding getModeName to return its own lowercase name.
 */
package com.cysavan.android.gpulumera.camera;

public enum FlashMode {
	OFF {
		@Override
		public String getModeName() {
			return "off";
		}
	},
	AUTO {
		@Override
		public String getModeName() {
			return "auto";
		}
	},
	TORCH {
		@Override
		public String getModeName() {
			return "torch";
		}
	};

	/// 모드 이름을 가져온다.
    	public abstract String getModeName();
}
