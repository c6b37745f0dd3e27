package com.cysavan.camerapi;

interface PackageAttributes extends MapProvider<String, Object> {

	public String getPackage();

	public String getVersionName();
}
