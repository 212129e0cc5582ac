// Stand-in for the native DICOM library (a Windows DLL) that DicomService loads with JNA.
// DCMTK reads the DICOM files and writes the JPEGs; this file only joins it to the library's calls.
// The annotation parameter asks for burned-in text, which needs a text renderer: it is accepted and nothing is drawn.
// Each function hands its result in a buffer of its own, which the caller releases with FreeBuf.
#include <dcmtk/dcmdata/dctk.h>
#include <dcmtk/dcmimgle/dcmimage.h>
#include <dcmtk/dcmimage/diregist.h>
#include <dcmtk/dcmjpeg/dipijpeg.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <map>
#include <sstream>
#include <string>

static int answer(const void *data, size_t size, void **buf, long long *len)
{
	*buf = malloc(size);
	memcpy(*buf, data, size);
	*len = size;
	return 1;
}

extern "C" int GetImageParam(const char *path, void **buf, long long *len)
{
	DcmFileFormat file;
	if (!path || file.loadFile(path).bad() || !file.getDataset()->tagExists(DCM_PixelData))
		return 0;
	DcmDataset *data = file.getDataset();
	Uint16 columns = 0, rows = 0, samples = 1, bits = 8;
	data->findAndGetUint16(DCM_Columns, columns);
	data->findAndGetUint16(DCM_Rows, rows);
	data->findAndGetUint16(DCM_SamplesPerPixel, samples);
	data->findAndGetUint16(DCM_BitsAllocated, bits);
	std::ostringstream out;
	out.precision(16);
	out << "{\"filePath\":\"";
	for (const char *c = path; *c; c++)
		out << (*c == '"' || *c == '\\' ? "\\" : "") << *c;
	out << "\",\"columns\":" << columns << ",\"rows\":" << rows;
	Float64 center, width;
	if (data->findAndGetFloat64(DCM_WindowCenter, center).good() && data->findAndGetFloat64(DCM_WindowWidth, width).good())
		out << ",\"windowCenter\":" << center << ",\"windowWidth\":" << width;
	out << ",\"pixelBytes\":" << (samples == 3 ? 3 : bits / 8) << "}";
	std::string json = out.str();
	return answer(json.data(), json.size(), buf, len);
}

extern "C" int GetPixelData(const char *path, void **buf, long long *len)
{
	DcmFileFormat file;
	const Uint8 *pixels = NULL;
	unsigned long size = 0;
	// getUint8Array gives the samples little endian, whether they are stored as OB or OW
	if (!path || file.loadFile(path).bad() || file.getDataset()->findAndGetUint8Array(DCM_PixelData, pixels, &size).bad() || !pixels)
		return 0;
	return answer(pixels, size, buf, len);
}

extern "C" int CreateImage(const char *path, const char *param, void **buf, long long *len)
{
	if (!path)
		return 0;
	// param: name=value/ pairs, the WADO-URI rendering parameters
	std::map<std::string, std::string> p;
	std::istringstream pairs(param ? param : "");
	std::string pair;
	while (std::getline(pairs, pair, '/')) {
		size_t equals = pair.find('=');
		if (equals != std::string::npos)
			p[pair.substr(0, equals)] = pair.substr(equals + 1);
	}
	DicomImage source(path);
	if (source.getStatus() != EIS_Normal)
		return 0;
	double left = 0, top = 0, right = 1, bottom = 1;
	if (p.count("region"))
		sscanf(p["region"].c_str(), "%lf,%lf,%lf,%lf", &left, &top, &right, &bottom);
	unsigned long width = source.getWidth(), height = source.getHeight();
	DicomImage *image = source.createScaledImage((signed long) (left * width), (signed long) (top * height),
		(unsigned long) ((right - left) * width), (unsigned long) ((bottom - top) * height),
		strtoul(p["columns"].c_str(), NULL, 10), strtoul(p["rows"].c_str(), NULL, 10), 0, 0);
	if (!image)
		return 0;
	if (image->isMonochrome()) {
		if (p.count("windowCenter") && p.count("windowWidth"))
			image->setWindow(atof(p["windowCenter"].c_str()), atof(p["windowWidth"].c_str()));
		else if (image->getWindowCount() > 0)
			image->setWindow(0);
		else
			image->setMinMaxWindow();
		if (p["inverse"] == "true")
			image->setPolarity(EPP_Reverse);
	}
	DiJPEGPlugin plugin;
	if (p.count("imageQuality"))
		plugin.setQuality(atoi(p["imageQuality"].c_str()));
	char *jpeg = NULL;
	size_t size = 0;
	FILE *out = open_memstream(&jpeg, &size);
	int written = image->writePluginFormat(&plugin, out);
	fclose(out);
	delete image;
	if (!written) {
		free(jpeg);
		return 0;
	}
	// the stream's buffer is already the caller's, released with FreeBuf
	*buf = jpeg;
	*len = size;
	return 1;
}

extern "C" void FreeBuf(void **buf)
{
	free(*buf);
	*buf = NULL;
}
