package fina.app.main;

import fina.app.main.CustomTitle;

public class CustomerReturnActivity extends CustomTitle {
}
