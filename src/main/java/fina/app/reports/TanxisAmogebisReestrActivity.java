package fina.app.reports;

import fina.app.main.CustomTitle;

public class TanxisAmogebisReestrActivity extends CustomTitle {
}
